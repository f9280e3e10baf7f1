/*
 * Chooses the IMessagePusher implementation for workflow messages from XTServiceConfig settings.
 * InitApiType turns the configuration into a numeric type code, kept in a static field, and
 * getWFMessagePusher maps that code to a new pusher instance on every call. The YZJ message and
 * token pushers receive the fixed channel name "WFMessage", and the other pushers receive the
 * caller's version string.
 */
package com.dornemex.lightapp.message;

import com.dornemex.lightapp.dingtalk.DingtalkMessagePusher;
import com.dornemex.lightapp.dingtalk.DingtalkNoticeMessagePusher;
import com.dornemex.lightapp.dingtalk.DingtalkTaskPusher;
import com.dornemex.lightapp.kcclight.KccLightMessagePusher;
import com.dornemex.lightapp.pa.IMessagePusher;
import com.dornemex.lightapp.welink.WeLinkMessagePusher;
import com.dornemex.lightapp.wx.WXMessagePusher;
import com.dornemex.lightapp.xt.MultiAppPusher;
import com.dornemex.lightapp.xt.XTServiceConfig;
import com.dornemex.lightapp.xt.YZJFlowCenterPusher;
import com.dornemex.lightapp.xt.YZJMessagePusher;
import com.dornemex.lightapp.xt.YZJMessageTokenPusher;
import com.dornemex.util.ConfigurationItem;

public class WFMessagePusherFactory
{
	/**
	 * Zero means not yet computed; once InitApiType sets a non-zero code it is reused for the life
	 * of the class, so later configuration changes are not picked up.
	 */
	private static int APITYPE = 0;

	public static IMessagePusher getWFMessagePusher(String version)
	{
		if (APITYPE == 0) {
			InitApiType();
		}
		IMessagePusher pusher = null;
		switch (APITYPE) {
		case 2:
			pusher = new YZJMessagePusher("WFMessage");
			break;
		case 3:
			pusher = new WXMessagePusher(version);
			break;
		case 4:
			pusher = new DingtalkMessagePusher(version);
			break;
		case 1:
			pusher = new YZJMessageTokenPusher("WFMessage");
			break;
		case 5:
			pusher = new WeLinkMessagePusher(version);
			break;
		case 6:
			pusher = new DingtalkNoticeMessagePusher(version);
			break;
		case 7:
			pusher = new YZJFlowCenterPusher(version);
			break;
		case 8:
			pusher = new DingtalkTaskPusher(version);
			break;
		case 10:
			pusher = new MultiAppPusher(version);
			break;
		case 11:
			pusher = new KccLightMessagePusher(version);
			break;
		}
		return pusher;
	}

	/**
	 * The checks run in a fixed priority order and the first match wins. For example, a Dingtalk
	 * app with dingtalkApiType "2" and apiVersion "flowcenter" gets 7, because the flowcenter
	 * check comes before the type "2" Dingtalk check. Code 1 is the fallback when nothing else
	 * matches.
	 */
	private static void InitApiType() {
		XTServiceConfig configInstance = XTServiceConfig.getInstance();
		ConfigurationItem wxItem = configInstance.getConfigurationItem("WX");
		boolean isDingtalkApp = configInstance.checkIsDingtalkApp();
		boolean isWeLink = configInstance.checkIsWeLink();
		String apiVersion = (String) configInstance.getXTInfoProperties()
				.get("apiVersion");
		String dingtalkApiType = configInstance.getDingtalkApiType();
		ConfigurationItem otherAppItem = configInstance
				.getConfigurationItem("OtherApp");
		boolean isMultiApp = configInstance.checkIsMultiApp();
		
		// A KccAPI item outranks every setting except multi-app, so adding it moves the system
		// away from the Dingtalk, WeLink and WX pushers.
		ConfigurationItem KccAPIItem = configInstance.getConfigurationItem("KccAPI");
		if (isMultiApp)
			APITYPE = 10;
		else if(KccAPIItem != null)
			APITYPE = 11;
		else if (otherAppItem != null) {
			APITYPE = 9;
		} else if ((isDingtalkApp) && ("3".equals(dingtalkApiType)))
			APITYPE = 8;
		else if ("flowcenter".equalsIgnoreCase(apiVersion)) {
			APITYPE = 7;
		} else if ((isDingtalkApp) && ("2".equals(dingtalkApiType)))
			APITYPE = 6;
		else if (isWeLink)
			APITYPE = 5;
		else if (isDingtalkApp)
			APITYPE = 4;
		else if (wxItem != null)
			APITYPE = 3;
		else if ("old".equalsIgnoreCase(apiVersion))
			APITYPE = 2;
		else
			APITYPE = 1;
	}
}
