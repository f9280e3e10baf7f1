package com.dornemex.lightapp.dingtalk;

import com.dornemex.lightapp.xt.YZJMessagePusher;

/**
 * Pushes to the DingTalk platform, at the address of the DingTalk item.
 */
public class DingtalkMessagePusher extends YZJMessagePusher
{
	/**
	 * The first argument names the settings item and the second the reported push type; here both
	 * are "DingTalk".
	 */
	public DingtalkMessagePusher(String version) {
		super("DingTalk", "DingTalk");
	}
}
