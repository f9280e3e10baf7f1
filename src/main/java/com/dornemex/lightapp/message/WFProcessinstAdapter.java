/*
 * Turns a workflow message raised while a process starts into a link-type notification for the XT
 * service. The constructor builds a Context from the message's solution and databaseCenter
 * headers, then sets the model to FLOWCENTERNOTICE when flow-center mode applies and leaves it
 * null otherwise. getContent resolves the eid from the context's AIS code, reads the configured
 * locale, merges the text from parseContent, builds a detail URL from the public-account host or a
 * stored form URL, and adds ids taken from the headers. getUsers returns the receiver header as
 * the recipient.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.bos.workflow.service.ormrpc.IEnactmentService;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.lightapp.pa.MessageModelEnum;
import com.dornemex.lightapp.pa.MessageTypeEnum;
import com.dornemex.lightapp.pa.api.IMessageAdapter;
import com.dornemex.lightapp.xt.XTServiceConfig;
import com.dornemex.util.LocaleUtils;
import com.dornemex.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 消息通知 - 流程启动期间发送的消息
 */
public class WFProcessinstAdapter implements IMessageAdapter {

	private static Logger logger = Logger.getLogger(WFProcessinstAdapter.class);

	/**
	 * Source of every id, title, body and receiver used below; set once in the constructor.
	 */
	private Message message = null;

	public boolean isNeedSendXT() {
		return true;
	}

	/**
	 * Its AIS code selects the eid in getContent and parseContent, and every database query here
	 * runs through it.
	 */
	private Context ctx = null; // 环境变量

	/**
	 * Stays null unless initMessageModel finds the initiator mapped in flow-center mode;
	 * getContent adds extra fields only when it is FLOWCENTERNOTICE.
	 */
	private MessageModelEnum messageModel = null;

	private Map<String, Map<String, Object>> eidContentMap = null;

	public WFProcessinstAdapter(Message message) {
		logger.debug("WFProcessinstAdapter init");
		this.message = message;
		// ctx must exist before initMessageModel runs, because that method queries the database
		// through it.
		this.ctx = createContext(message.getStringHeader("solution"),
				message.getStringHeader("databaseCenter"));
		initMessageModel();
	}

	public MessageTypeEnum getType() {
		return MessageTypeEnum.LINK;
	}

	public MessageModelEnum getModel() {
		return messageModel;
	}

	public Map<String, Object> getContent() {
		eidContentMap = eidContentMap == null ? new HashMap<String, Map<String, Object>>() : eidContentMap;
		String dbCode = ctx.getAIS();
		XTServiceConfig xtcfg = XTServiceConfig.getInstance();
		String eid = xtcfg.getEidByDbCode(dbCode);
		if (eidContentMap.get(eid) != null)
			return eidContentMap.get(eid);
		Map<String, Object> contents = new HashMap<String, Object>();
		Map<String, Object> content = parseContent();
		Locale locale = getConfigLocale(eid);
		// The English title is picked only when the locale's display name equals "l1" ignoring
		// case; any other locale gets the Chinese default.
		String wxtitle = "l1".equalsIgnoreCase(locale.getDisplayName()) ? "notice"
				: "消息通知";
		contents.put("wxtitle", wxtitle);
		// The merged "text" from parseContent may be overwritten further down by the raw body in
		// flow-center mode.
		contents.putAll(content);
		
		String assignId = message.getStringHeader("assignid");
		String fproinstid = message.getStringHeader("ProcessInstId");
		// Encoded because it goes into a query string; the unencoded value is what is sent as
		// sendId.
		String initiatorId = URLEncoder.encode(message.getStringHeader("initiatorId"));

		String host = xtcfg.getPubAcctProperty(eid, "WFMessage", "host", "");
		String appId = xtcfg.getPubAcctProperty(eid, "WFMessage", "appId", "");
		String newEid = xtcfg.getPubAcctProperty(eid, "WFMessage", "eid", "");
		String procid = message.getStringHeader("ProcessDefId");
		String actDefId = message.getStringHeader("activityDefId");
		// The URL starts as the configured host and is replaced by the stored form URL only when
		// both definition ids are present and the lookup returns something non-empty.
		String url=host;
		if(!StringUtils.isEmpty(procid) && !StringUtils.isEmpty(actDefId)){
			String mbosUrl = getMbosUrl(procid,actDefId,fproinstid,eid);
			if(!StringUtils.isEmpty(mbosUrl)){
				url = mbosUrl.replace("page/loadPage", "mbosw/getWorkflowUrl");
				// Carries over everything from the host's first '&', e.g. host "h?a=1&b=2" adds
				// "&b=2" to the rewritten form URL.
				url = url + (host.contains("&")?host.substring(host.indexOf("&"),host.length()):"");
			}
		}
		// A URL that already has a query string gets parameters joined with '&' and keeps
		// actDefId; the name pair is added only if "name" appears nowhere in it. Without '?', the
		// otherDetails.html page is appended and actDefId is left out.
		if(url.indexOf("?")>-1){
			if(url.indexOf("name")==-1){
				url += "&storeEid=21231&name=approveui.navui";
			}
			url += "&viewtype=message&eid=" + newEid
			+ "&type=message&fpersonuserid=" + initiatorId
			+ "&appid=" + appId+ "&fprocinstid=" + fproinstid+ "&actDefId=" + actDefId;
		}else{
			url += "/otherDetails.html?viewtype=message&eid=" + newEid
			+ "&type=message&fpersonuserid=" + initiatorId
			+ "&appid=" + appId + "&fprocinstid=" + fproinstid;
		}
		contents.put("url", url);
		contents.put("appid", appId);
		contents.put("procinstid", fproinstid);
		contents.put("sendId", message.getStringHeader("initiatorId"));//流程启动XT消息发送者，是发起人，而不是当前登录人
		contents.put("receiver", message.getStringHeader("receiver"));

		contents.put("todo", "0");

		// In flow-center mode title and body go out separately, and assignId is a new random UUID
		// with a fixed suffix, so each call yields a different id.
		if (MessageModelEnum.FLOWCENTERNOTICE.equals(messageModel)) {
			contents.put("itemtitle",
					message.getLocaleStringHeader("title", locale));
			contents.put("text", message.getLocaleStringHeader("body", locale));
			contents.put("tagId", "notify");
			contents.put("assignId", UUID.randomUUID() + "LCZSITEM");
		}
		return contents;
	}

	/**
	 * 获取流程对应表单路径
	 */
	private String getMbosUrl(String procid, String actDefId,String procinstId,String eid) {
		// Returned as "" when no row matches or any step throws, since the exception is only
		// logged.
		String url = "";
		try {
			// The LIKE pattern finds stored URLs containing "eid=<eid>", e.g. eid "e1" gives
			// "%eid=e1%"; each non-empty definition id narrows the match and only the first row is
			// read.
			StringBuffer sql = new StringBuffer("SELECT url FROM T_WFR_MBOS_WORKFLOW WHERE url like ?");
			List<Object> params = new ArrayList<Object>();
			params.add("%eid=" + eid + "%");
			if (!StringUtils.isEmpty(actDefId)) {
				sql.append(" and actDefId in (?)");
				params.add(actDefId);
			}
			if (!StringUtils.isEmpty(procid)) {
				sql.append(" and procdefid in (?)");
				params.add(procid);
			}
			IRowSet rowSet = DbUtil.executeQuery(ctx, sql
					.toString(), params.toArray());
			if (rowSet.next()) {
				url = rowSet.getString("url");
			}
			// The business object id of the process instance is appended URL-encoded as billID.
			if(!StringUtils.isEmpty(url)){
				IEnactmentService svc=EnactmentServiceFactory.createEnactService(ctx);
				String billid = svc.getBizObjIdByProcessInstanceId(procinstId);
				url +=("&billID="+URLEncoder.encode(billid));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return url;
	}
	
	private Map<String, Object> parseContent() {
		String eid = XTServiceConfig.getInstance().getEidByDbCode(ctx.getAIS());
		Locale locale = getConfigLocale(eid);
		Map<String, Object> contents = new HashMap<String, Object>();

		String msgTitle = message.getLocaleStringHeader("title", locale);
		String msgBody = message.getLocaleStringHeader("body", locale);

		// An empty title takes the body; a title that the body starts with is dropped. E.g. title
		// "Leave", body "Leave approved" gives "Leave approved"; title "A", body "B" gives "A\nB";
		// an empty body leaves just the title.
		msgTitle = StringUtils.isEmpty(msgTitle) ? msgBody : msgTitle;
		msgTitle = StringUtils.isEmpty(msgBody) ? msgTitle
				: (msgBody.startsWith(msgTitle) ? "" : msgTitle);
		String msgContent = StringUtils.isEmpty(msgTitle) ? msgBody
				: msgTitle + (StringUtils.isEmpty(msgBody) ? "" : "\n" + msgBody);
		contents.put("text", msgContent);
		logger.info("XT Message parseContext() body="
				+ message.getLocaleStringHeader("body", locale)
				+ ",title=" + message.getLocaleStringHeader("title", locale));

		return contents;
	}

	public List<String> getUsers() {
		// Holds at most one entry, the receiver header; it is empty when that header is null or a
		// step throws.
		List list = new ArrayList();

		try {
			UserFactory.getLocalInstance(ctx);
			String msgReceiver = message.getStringHeader("receiver");
			logger.info("XT Message getUsers() msgReceiver: " + msgReceiver);
			if (msgReceiver != null) {
				list.add(msgReceiver);
				logger.info("XT Message getUsers() userID:" + msgReceiver);
			}
		} catch (Exception e) {
			logger.error("XT Message getUsers() error!", e);
		}

		return list;
	}

	/**
	 * The time of the call, not a value from the message.
	 */
	public Date getUpdateTime() {
		return new Date();
	}

	public void clearTemporary() {
	}

	/**
	 * 对Context的处理
	 */
	private static Context createContext(String solution, String ais) {
		// Each call gets a new primary key and a fixed locale, independent of the configured one.
		return new Context(new ObjectUuidPK(), solution, ais,
				new Locale("l2"));
	}

	private Locale getConfigLocale(String eid) {

		String localeStr = XTServiceConfig.getInstance().getLocale(eid);
		// Falls back to "L2" when no locale is configured for the eid.
		localeStr = StringUtils
				.isEmpty(localeStr) ? "L2" : localeStr;
		return LocaleUtils.getLocale(localeStr);
	}

	private void initMessageModel() {
		boolean ifInit = false;
		String apiVersion = (String) XTServiceConfig.getInstance()
				.getXTInfoProperties().get("apiVersion");

		try {
			String procinstid = message.getStringHeader("ProcessInstId");
			// Flow-center mode needs apiVersion "flowcenter" (case-insensitive) and a non-empty
			// process instance id; the initiator id is matched against both the user and person
			// columns, and any row enables it. On an exception the model stays null.
			if ("flowcenter".equalsIgnoreCase(apiVersion)
					&& !StringUtils.isEmpty(procinstid)) {
				String initiatorId = message.getStringHeader("initiatorId");

				String quarySql = "SELECT 1 FROM T_PM_EASXTUSERMAP WHERE FUSERID = ? OR FPERSONID = ? ";
				IRowSet rowSet = DbUtil.executeQuery(ctx, quarySql,
						new Object[] { initiatorId, initiatorId });
				if (rowSet.next()) {
					ifInit = true;
				}
			}
		} catch (Exception e) {
			logger.error("XT Message ifInitFlowCenterMoudle error!", e);
		}

		if (ifInit) {
			messageModel = MessageModelEnum.FLOWCENTERNOTICE;
		}
	}
}
