/*
 * Turns a workflow urging message into a link-type notification for the XT service. The
 * constructor builds a Context from the solution and databaseCenter headers, then checks
 * flow-center mode; in that mode it fetches the initiator through the assignment named by the
 * sourceID header and writes it back into the message's initiatorId header, which getContent later
 * sends as sendId. getContent resolves the eid from the context's AIS code, merges the text from
 * parseContent, and builds a detail URL either from the public-account host or from a stored form
 * URL found via the assignment's definition ids.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.bos.workflow.service.ormrpc.IEnactmentService;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.lightapp.pa.MessageModelEnum;
import com.dornemex.lightapp.pa.MessageTypeEnum;
import com.dornemex.lightapp.pa.api.IMessageAdapter;
import com.dornemex.lightapp.xt.XTServiceConfig;
import com.dornemex.util.LocaleUtils;
import com.dornemex.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 【消息通知】 - 发送的办流程中的催办信息
 */
public class WFUrgentAdapter implements IMessageAdapter {

	private static Logger logger = Logger.getLogger(WFUrgentAdapter.class);

	/**
	 * Also written to: initMessageModel may replace its initiatorId header.
	 */
	private Message message = null;

	public boolean isNeedSendXT() {
		return true;
	}

	/**
	 * Built from the message's solution and databaseCenter headers; every database and enactment
	 * call here goes through it.
	 */
	private Context ctx = null; 

	/**
	 * Stays null unless initMessageModel finds the initiator mapped in flow-center mode.
	 */
	private MessageModelEnum messageModel = null;

	private Map<String, Map<String, Object>> eidContentMap = null;

	public WFUrgentAdapter(Message message) {
		logger.debug("WFUrgentAdapter init");
		this.message = message;
		this.ctx = createContext(message.getStringHeader("solution"),
				message.getStringHeader("databaseCenter"));
		// Must run before getContent, since it may set the initiatorId header that getContent
		// reads.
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
		contents.putAll(content);
		Locale locale = getConfigLocale(eid);
		// The English title is picked only when the locale's display name equals "l1" ignoring
		// case.
		String wxtitle = "l1".equalsIgnoreCase(locale.getDisplayName()) ? "urgent task"
				: "您有催办消息";

		contents.put("wxtitle", wxtitle);

		String assignId = message.getStringHeader("sourceID");
		String process = message.getStringHeader("ProcessInstId");

		String host = xtcfg.getPubAcctProperty(eid, "WFMessage", "host", "");
		String appId = xtcfg.getPubAcctProperty(eid, "WFMessage", "appId", "");
		String newEid = xtcfg.getPubAcctProperty(eid, "WFMessage", "eid", "");

		// Used only when no stored form URL is found: a host with '?' gets extra query pairs,
		// otherwise the dealWithNotice.html page.
		String path = host.indexOf("?") > -1 ? "&storeEid=21231&name=approveui.navui&viewtype=message"
				: "/dealWithNotice.html?viewtype=message";
		String param = "&eid=" + newEid
				+ "&type=message" + "&appid=" + appId
				+ "&assignId=" + assignId
				+ "&fprocinstid=" + process;
		String mbosUrl = getMbosUrl(assignId,eid);

		String url = StringUtils.isEmpty(mbosUrl) ? (host + path)
				: mbosUrl.replace("page/loadPage", "mbosw/getWorkflowUrl");
		url += (StringUtils.isEmpty(mbosUrl) || !host.contains("&")) ? "" : host.substring(host.indexOf("&"),host.length());
		// The eid, type, appid, assignId and process pairs are appended in both cases.
		url += param;
		contents.put("url", url);
		contents.put("appid", appId);
		// Holds the sourceID header here; in flow-center mode it is replaced below by a random
		// UUID with a fixed suffix.
		contents.put("assignId", assignId);
		contents.put("procinstid", process);
		contents.put("sendId", message.getStringHeader("initiatorId"));
		contents.put("receiver", message.getStringHeader("receiver"));

		contents.put("todo", "0");

		if (MessageModelEnum.FLOWCENTERNOTICE.equals(messageModel)) {
			contents.put("itemtitle",
					message.getLocaleStringHeader("title", locale));
			contents.put("text", message.getLocaleStringHeader("body", locale));
			contents.put("tagId", "notify");
			contents.put("assignId", UUID.randomUUID() + "LCZSITEM");
		}
		return contents;
	}

	private Map<String, Object> parseContent() {
		Map<String, Object> contents = new HashMap<String, Object>();

		String eid = XTServiceConfig.getInstance().getEidByDbCode(ctx.getAIS());
		Locale locale = getConfigLocale(eid);

		String msgTitle = message.getLocaleStringHeader("title", locale);
		String msgBody = message.getLocaleStringHeader("body", locale);

		msgTitle = StringUtils.isEmpty(msgTitle) ? msgBody : msgTitle;
		// Same merge as the process-start adapter: e.g. title "Reminder", body "Please approve"
		// gives "Reminder\nPlease approve", while a body that starts with the title replaces it.
		msgTitle = StringUtils.isEmpty(msgBody) ? msgTitle
				: (msgBody.startsWith(msgTitle) ? "" : msgTitle);
		String msgContent = StringUtils.isEmpty(msgTitle) ? msgBody
				: msgTitle + (StringUtils.isEmpty(msgBody) ? "" : "\n" + msgBody);
		contents.put("text", msgContent);
		return contents;
	}

	public List<String> getUsers() {
		// Holds at most one entry, the receiver header; empty when that header is null.
		List<String> list = new ArrayList<String>();

		try {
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
	private String getMbosUrl(String assignid,String eid){
		// The process and activity definition ids come from the assignment, then filter the stored
		// URLs that contain "eid=<eid>"; null is returned when no row matches or any step throws.
		try{
			IEnactmentService svc=EnactmentServiceFactory.createEnactService(ctx);
			AssignmentInfo info = svc.getAssignmentById(assignid);
			String procDefId=info.getProcDefId();
			String actDefId=info.getActDefId();
			StringBuffer sql = new StringBuffer("SELECT url FROM T_WFR_MBOS_WORKFLOW WHERE url like ?");
			List<Object> params = new ArrayList<Object>();
			params.add("%eid=" + eid + "%");
		if (!StringUtils.isEmpty(actDefId)) {
			sql.append(" and actDefId in (?)");
			params.add(actDefId);
		}
		if(!StringUtils.isEmpty(procDefId)) {
				sql.append(" and procdefid in (?)");
				params.add(procDefId);
		}
			IRowSet rowSet = DbUtil.executeQuery(ctx, sql.toString(), params.toArray());
			if (!rowSet.next())
				return null;
			return rowSet.getString("url");
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
		return null;
	}

	private Locale getConfigLocale(String eid) {
		String localeStr = XTServiceConfig.getInstance().getLocale(eid);
		localeStr = StringUtils
				.isEmpty(localeStr) ? "L2" : localeStr;
		return LocaleUtils.getLocale(localeStr);
	}

	private void initMessageModel() {
		boolean ifInit = false;
		String apiVersion = (String) XTServiceConfig.getInstance()
				.getXTInfoProperties().get("apiVersion");

		try {
			// Any other apiVersion skips the lookup and leaves the model null.
			if ("flowcenter".equalsIgnoreCase(apiVersion)) {
				String assignid = message.getStringHeader("sourceID");
				IEnactmentService service = EnactmentServiceFactory
						.createEnactService(ctx);
				String initiatorId = service.getProcessInstInfoByAssign(
						assignid).getInitiatorId();
				// Overwrites the header so getContent sends the process initiator as sendId.
				message.setStringHeader("initiatorId", initiatorId);

				String quarySql = "SELECT 1 FROM T_PM_EASXTUSERMAP WHERE FUSERID = ? OR FPERSONID = ? ";
				IRowSet rowSet = DbUtil.executeQuery(ctx, quarySql,
						new Object[] { initiatorId, initiatorId });
				// A row for either the user or person column enables FLOWCENTERNOTICE; an
				// exception in any step leaves the model null.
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

	public Date getUpdateTime() {
		// The time of the call, not a value from the message.
		return new Date();
	}

	public void clearTemporary() {
	}

	private static Context createContext(String solution, String ais) {
		// Each call gets a new primary key and a fixed locale, independent of the configured one.
		return new Context(new ObjectUuidPK(), solution, ais,
				new Locale("l2"));
	}
}
