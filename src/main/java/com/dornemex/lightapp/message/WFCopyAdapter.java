/*
 * Turns a workflow copy message into a link-type content map for the XT channel. The constructor
 * builds a Context from the message's solution and databaseCenter headers, then initMessageModel
 * decides whether the flow-center notice model applies. getContent assembles the map from three
 * sources: merged title and body text from parseContent, an optional mobile workflow URL from
 * getMbosUrl, and query parameters taken from headers and per-eid WFMessage properties. getUsers
 * returns the receiver header as the only recipient, and the per-eid configured locale picks the
 * localized title and body headers.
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

public class WFCopyAdapter implements IMessageAdapter {
	
	private static Logger logger = Logger.getLogger(WFCopyAdapter.class);

	private Message message = null;
	private Context ctx = null;

	/**
	 * Stays null unless initMessageModel selects FLOWCENTERNOTICE; getContent calls equals on the
	 * enum constant, so a null model simply takes the default path.
	 */
	private MessageModelEnum messageModel = null;
	
	/** 按eid缓存的正文内容*/
	private Map<String, Map<String,Object>> eidContentMap = null;  

	public WFCopyAdapter(Message message) {
		logger.debug("WFCopyAdapter init");
		this.message = message;
		// ctx must exist before initMessageModel runs, because that method queries the database
		// through it.
		ctx = createContext(message.getStringHeader("solution"), message.getStringHeader("databaseCenter"));
		initMessageModel();
	}

	public MessageTypeEnum getType() {
		return MessageTypeEnum.LINK;
	}
	public MessageModelEnum getModel() {
		return this.messageModel;
	}
	
	public boolean isNeedSendXT() {
		return true;
	}
	/**
	 * 获取消息内容
	 */
	public Map<String,Object> getContent() {
		// The map is created on first use; when it already holds an entry for the current eid,
		// that map is returned without being rebuilt.
		eidContentMap = (eidContentMap==null)? new HashMap<String, Map<String,Object>>():eidContentMap;
		String dbCode = ctx.getAIS();
		XTServiceConfig instance = XTServiceConfig.getInstance();
		// The eid comes from the context's AIS code and keys the cache, the locale lookup and
		// every WFMessage property read below.
		String eid = instance.getEidByDbCode(dbCode);
		if (eidContentMap.get(eid) != null) return eidContentMap.get(eid) ;
		Map<String,Object> contents = new HashMap<String,Object>();
		Map<String,Object> content = parseContent();

		Locale locale = this.getConfigLocale(eid);
		// The title depends only on whether the locale display name equals "l1", ignoring case;
		// any other locale gets the Chinese title.
		String wxtitle = "l1".equalsIgnoreCase(locale.getDisplayName())
			? "copy message" : "抄送消息";
		contents.put("wxtitle", wxtitle);
		contents.putAll(content);

		String assignId = message.getStringHeader("assignid");
		String fproinstid = message.getStringHeader("ProcessInstId");
		// The initiator id is URL-encoded for the query string, while sendId below keeps the raw
		// header value.
		String initiatorId = URLEncoder.encode(message.getStringHeader("initiatorId"));
		String host = instance.getPubAcctProperty(eid, "WFMessage", "host", "");
		String appId = instance.getPubAcctProperty(eid, "WFMessage", "appId", "");
		String newEid = instance.getPubAcctProperty(eid, "WFMessage", "eid", "");
		String procid = message.getStringHeader("ProcessDefId");
		String actDefId = message.getStringHeader("activityDefId");
		// The configured host is the default; it is replaced only when both definition ids are
		// present and the lookup returns a non-empty URL.
		String url = host;
		if(!StringUtils.isEmpty(procid)&&!StringUtils.isEmpty(actDefId)){
			String mbosUrl = getMbosUrl(procid,actDefId, fproinstid, eid);
			if(!StringUtils.isEmpty(mbosUrl)){
				url = mbosUrl.replace("page/loadPage", "mbosw/getWorkflowUrl");
				url += (host.contains("&")?host.substring(host.indexOf("&"), host.length()):"");
			}
		}
		
		// If the URL already has a query string, parameters are joined with '&', with a default
		// name and storeEid added when "name" appears nowhere in it; otherwise the
		// otherDetails.html page is appended with its own query string and no actDefId.
		if(url.indexOf("?")>-1){
			if(url.indexOf("name")==-1){
				url += "&storeEid=21231&name=approveui.navui";
			}
			 url += "&viewtype=message&eid=" + newEid
					+ "&type=message&fpersonuserid=" + initiatorId
					+ "&appid=" + appId 
					+"&fprocinstid=" + fproinstid
					+ "&actDefId=" + actDefId;
			
		}else{
			 url += "/otherDetails.html?viewtype=message&eid=" + newEid
					+ "&type=message&fpersonuserid=" + initiatorId
					+ "&appid=" + appId
					+ "&fprocinstid=" + fproinstid;
		}
		contents.put("url", url);
		contents.put("appid", appId);
		contents.put("procinstid", fproinstid);
		contents.put("sendId", message.getStringHeader("initiatorId"));
		contents.put("receiver",message.getStringHeader("receiver"));
		contents.put("todo", "0");
		
		// In the flow-center model the raw title and body overwrite the merged "text" from
		// parseContent, and each call creates a new random assignId.
		if(MessageModelEnum.FLOWCENTERNOTICE.equals(messageModel))
		{
			contents.put("itemtitle", message.getLocaleStringHeader("title", locale));
			contents.put("text", message.getLocaleStringHeader("body", locale));
	            
			contents.put("tagId", "notify");
			contents.put("assignId", UUID.randomUUID() + "LCZSITEM");
		}
		return contents;
	}
	
	/**
	 * 按eid、节点定义ID和流程定义ID查询移动端url，并附加单据ID
	 */
	private String getMbosUrl(String procid,String actDefId, String procinstId,String eid){
		// Looks up a stored mobile URL whose url column contains "eid=<eid>", narrowed by activity
		// and process definition ids when they are given, and uses only the first row. When one is
		// found, the business object id of the process instance is appended as billID. Any
		// exception is logged and the current value is returned: empty if the query failed, or the
		// stored URL without billID if only the bill lookup failed.
		String url = "";
		try {

			StringBuffer sql = new StringBuffer("SELECT url FROM T_WFR_MBOS_WORKFLOW WHERE url like ?");
			List<Object> params = new ArrayList<Object>();
			params.add("%eid=" + eid + "%");

			if(!StringUtils.isEmpty(actDefId)){
				sql.append(" and actDefId in (?)");
				params.add(actDefId);
			}
			
			if(!StringUtils.isEmpty(procid)){
				sql.append(" and procdefid in (?)");
				params.add(procid);
			}

			IRowSet rowSet = DbUtil.executeQuery(ctx,sql.toString(), params.toArray());
			if (rowSet.next()) {
				url = rowSet.getString("url");
			}
			if(!StringUtils.isEmpty(url)){
				IEnactmentService service = EnactmentServiceFactory.createEnactService(ctx);
				 String billid = service.getBizObjIdByProcessInstanceId(procinstId);

				url += "&billID=" + URLEncoder.encode(billid);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return url;
	}
	
	//解析消息模版
	private Map<String,Object> parseContent() {
		
		Map<String,Object> contents= new HashMap<String,Object>();
		String eid = XTServiceConfig.getInstance().getEidByDbCode(ctx.getAIS());
		
		// 获取语言
		Locale locale = this.getConfigLocale(eid);
		String msgTitle="";
		String msgBody="";
		msgTitle = message.getLocaleStringHeader("title", locale);
		msgBody = message.getLocaleStringHeader("body", locale);
		// A missing title falls back to the body. If the body starts with the title only the body
		// is kept, otherwise the title and body are joined with a newline: title "Approve", body
		// "Order 5" gives "Approve\nOrder 5"; title "Leave", body "Leave from A" gives "Leave from
		// A"; an empty body leaves just the title.
		msgTitle = (StringUtils.isEmpty(msgTitle))? msgBody:msgTitle;
		String msgContent= (!StringUtils.isEmpty(msgBody) && msgBody.startsWith(msgTitle))? "":msgTitle;
		msgContent = (StringUtils.isEmpty(msgContent))? msgBody:msgContent+((StringUtils.isEmpty(msgBody))?"":"\n"+msgBody);
		
		contents.put("text", msgContent);
	
		logger.info("XT Message parseContext() body="+message.getLocaleStringHeader("body", locale)
			+",title="+message.getLocaleStringHeader("title", locale));
		return contents;
	}

	//解析消息接收者
	@SuppressWarnings("unchecked")
	public List<String> getUsers() {
		
		List list=new ArrayList();

		try {
			UserFactory.getLocalInstance(this.ctx);

			String msgReceiver = message.getStringHeader("receiver");
			logger.info("XT Message getUsers() msgReceiver: " + msgReceiver);

			// The list holds at most the one receiver; it is empty when the header is missing or
			// an exception occurs, and never null.
			if (msgReceiver != null) {
				list.add(msgReceiver);
				logger.info("XT Message getUsers() userID:" + msgReceiver);
			}
		} catch (Exception e) {
			logger.error("XT Message getUsers() error!", e);
		}
		return list;
	}

	//获取时间
	public Date getUpdateTime() {
		return new Date();
	}

	//EAS缓存清理
	public void clearTemporary() {

	}

	//创建EAS上下文
	private static Context createContext(String solution, String ais) {
		// Each adapter gets a context with a freshly generated primary key and a fixed locale,
		// independent of the configured message locale.
		return new Context(new ObjectUuidPK(), solution, ais, new Locale("l2"));
	}
	
	private Locale getConfigLocale(String eid) {
		String localeStr = XTServiceConfig.getInstance().getLocale(eid);
		// "L2" is the default when no locale is configured for the eid.
		localeStr = StringUtils.isEmpty(localeStr) ? "L2" : localeStr;
		return LocaleUtils.getLocale(localeStr);
	}
	
	/**
	 * The flow-center model is chosen only when the configured apiVersion is "flowcenter" (any
	 * case), the message has a process instance id, and the initiator id matches FUSERID or
	 * FPERSONID in the mapping table. A failed query is logged and leaves the model null.
	 */
	private void initMessageModel(){
        boolean ifInit = false;
        String apiVersion = (String)XTServiceConfig.getInstance().getXTInfoProperties().get("apiVersion");
        try {
            String procinstid = message.getStringHeader("ProcessInstId");
            if("flowcenter".equalsIgnoreCase(apiVersion) && !StringUtils.isEmpty(procinstid)) {
                String initiatorId = message.getStringHeader("initiatorId");
                String quarySql = "SELECT 1 FROM T_PM_EASXTUSERMAP WHERE FUSERID = ? OR FPERSONID = ? ";
                IRowSet rowSet = DbUtil.executeQuery(ctx, quarySql, new Object[]{initiatorId,initiatorId});
                if (rowSet.next()) {
					ifInit=true;
				}
            }
        }catch(Exception e) {
            logger.error("XT Message ifInitFlowCenterMoudle error!", e);
        }
        if(ifInit) {
            messageModel = MessageModelEnum.FLOWCENTERNOTICE;
        }
	}

}
