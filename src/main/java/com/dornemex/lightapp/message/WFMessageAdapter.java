/*
 * Builds a link-type push message for one workflow assignment from the headers of a BOS Message.
 * The constructor derives a Context from the solution and databaseCenter headers and, under the
 * flowcenter API, checks whether the sender is mapped, which switches the model to FLOWCENTERTODO.
 * getContent maps the context's AIS to an eid, reads that eid's WFMessage settings and assembles a
 * content map: body text from parseContent, an open URL from getUrl (optionally a workflow URL
 * stored in the database, found by getMbosUrl) and an optional batch-approval URL from getPassUrl,
 * which asks the enactment service about the activity. The map is cached per eid, and getUsers
 * supplies the single receiver for the pusher.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WFMessageAdapter implements IMessageAdapter {

	private static Logger logger = Logger.getLogger(WFMessageAdapter.class);
	
    private Message message = null;
    
    private Context ctx = null;
    
    /**
     * Stays null unless initMessageModel finds the sender in the user map table; parseContent
     * reads it to decide between body and title.
     */
    private MessageModelEnum messageModel = null;
    
    /**
     * Cache of built content per eid, created on first getContent call; a repeated call for the
     * same eid returns the stored map without rebuilding it.
     */
    private Map<String, Map<String,Object>> eidContentMap = null;
    
    public WFMessageAdapter(Message message)
    {
    	logger.debug("WFMessageAdapter init");
        this.message = message;
        // The databaseCenter header becomes the context's AIS, which getContent and parseContent
        // later map to an eid, so both headers must be present before getContent can find
        // configuration.
        this.ctx = createContext(message.getStringHeader("solution"), message.getStringHeader("databaseCenter"));
        initMessageModel();
    }

    public boolean isNeedSendXT() {
    	return true;
    }
    
    @Override
    public MessageTypeEnum getType() {
        return MessageTypeEnum.LINK;
    }

	public MessageModelEnum getModel() {
		return this.messageModel;
	}
    public Map<String, Object> getContent() {
	    eidContentMap = eidContentMap == null ? new HashMap<String, Map<String,Object>>() : eidContentMap;
    	String dbCode=ctx.getAIS();
	    XTServiceConfig instance = XTServiceConfig.getInstance();
    	String eid = instance.getEidByDbCode(dbCode);
    	if (eidContentMap.get(eid) != null) {
    		return eidContentMap.get(eid);
    	}

        Map<String, Object> contents = new HashMap<String, Object>();
        // The map is cached before it is filled, so if a step below throws, later calls for this
        // eid get the partly filled map rather than a retry.
        eidContentMap.put(eid, contents);

        String content = parseContent();
        try {
        	contents.put("text", content);
    		Locale locale = getConfigLocale(eid);
        	String title = message.getLocaleStringHeader("predetails", locale);
	        String assignId = message.getStringHeader("assignid");
	        String host = instance.getPubAcctProperty(eid,"WFMessage", "host", "");
	        String appId = instance.getPubAcctProperty(eid,"WFMessage", "appId", "");
	        String url = getUrl(assignId,eid,host,appId);
	        String itemtitle = title;
	        String msgShow = instance.getPubAcctProperty(eid,"WFMessage", "MsgShow", "");
	        // With MsgShow set to "1", the item title is the text after the last marker character
	        // in the title; with no marker, lastIndexOf gives -1 and substring(0) keeps the whole
	        // title, and an empty title takes the fixed default label.
	        if("1".equals(msgShow)) {
	        	itemtitle = StringUtils.isEmpty(title) ? "流程助手" : title.substring(title.lastIndexOf("的")+1,title.length());
	        	// The default label is swapped for its English form only when the locale's display
	        	// name equals "l1"; any other title is left as is.
	        	itemtitle = ("l1".equalsIgnoreCase(locale.getDisplayName())&&"流程助手".equals(itemtitle))?"Process Assistant":itemtitle;
	        }
	        
	        contents.put("itemtitle",itemtitle);
	        contents.put("title", message.getStringHeader("sendNamel1"));
	        contents.put("sendId", message.getStringHeader("sendId"));
	        contents.put("receiver", message.getStringHeader("receiver"));
	        contents.put("url", url);
	        String bizfunction = message.getStringHeader("bizfunction");
	        // Null unless signKey is configured and the function is MultiApproveUIFunction, so
	        // passUrl is often absent from the map.
	        String passUrl = getPassUrl(assignId,eid,bizfunction);
	        if(passUrl != null) {
	        	contents.put("passUrl", passUrl);
	        }
	        contents.put("assignId", assignId);
	        contents.put("appid", appId);
	        contents.put("todoPriStatus", "undo");
	        contents.put("billID", message.getStringHeader("billID"));
	        logger.info("XT Message URL: " + url);
            String WXMsgType = instance.getPubAcctProperty(eid, "WFMessage", "WXMsgType", "");
            // WXMsgType is added only when it is configured and the function is
            // MultiApproveUIFunction; other functions never carry it.
            if(!StringUtils.isEmpty(WXMsgType)&&"MultiApproveUIFunction".equalsIgnoreCase(bizfunction)) {
                contents.put("WXMsgType", WXMsgType);
            }
	        
			// sendName is the part of the title before the last marker character, with the other
			// fixed marker text removed; titles without the marker leave sendName unset.
			if(!StringUtils.isEmpty(title) && title.lastIndexOf("的") > -1) {
				String sendName = title.substring(0,title.lastIndexOf("的")).replace("提交","");
				contents.put("sendName", sendName);
			}
				
        } catch (Exception e) {
            logger.error("XT Message getContent() error!", e);
        }

        return contents;
    }
    
    /**
     * Uses the same host setting as getUrl; for a host like "h/app/page?x=1" the result is
     * "h/app/auth/batchDealTodo?eid=E", for a host without '?' it is host plus
     * "/batchDealTodo.action". The URL is produced only when the activity's customUIStatus
     * attribute is missing, empty or "view"; a '?' host lacking "/page" makes substring throw,
     * which is logged and leaves null.
     */
    private String getPassUrl(String assignId, String eid,String bizfunction) {
    	String passUrl = null;
    	XTServiceConfig configInstance = XTServiceConfig.getInstance();
    	String signKey = configInstance.getPubAcctProperty(eid,"WFMessage", "signKey", "");
    	try {
    		if(!StringUtils.isEmpty(signKey)) {
    			if("MultiApproveUIFunction".equalsIgnoreCase(bizfunction)) {
    				String host = configInstance.getPubAcctProperty(eid,"WFMessage", "host", "");
    				IEnactmentService service = EnactmentServiceFactory.createEnactService(ctx);    		
					Map actmap = service.getActivityDefAndActivityInstInfo(assignId);
					ActivityDef def=(ActivityDef) actmap.get("ACTIVITYDEF");
					ExtendedAttributeDef ed = (ExtendedAttributeDef) def.getActivityHeader().getExtendedAttributes().get("customUIStatus");
					if(ed==null||StringUtils.isEmpty(ed.getValue())||"view".equalsIgnoreCase(ed.getValue())) {
						if(host.indexOf("?")>-1) {
							passUrl = host.substring(0,host.lastIndexOf("/page")) + "/auth/batchDealTodo?eid=" + eid;
						} else {
							passUrl = host + "/batchDealTodo.action";
						}
					}
    			}
    		}
    		
    	} catch(Exception e) {
    		logger.error("getPassUrl for yunzhijia failed",e);
    	}
    	
    	return passUrl;
    }

	/**
	 * newEid comes from a separate "eid" setting and is what goes into the URL, while eid only
	 * selects configuration. Hosts with a query first try a stored workflow URL for the
	 * assignment's process and activity; if none is found, or the host has no '?', the generic URL
	 * forms further down are built.
	 */
	private String getUrl(String assignid,String eid,String host,String appId) throws Exception {
        String newEid = XTServiceConfig.getInstance().getPubAcctProperty(eid,"WFMessage", "eid", "");
        logger.info("XT Message newEidnewEid=" + newEid);
        
        String url = host;
		IEnactmentService svc = EnactmentServiceFactory.createEnactService(ctx);
		AssignmentInfo info = svc.getAssignmentById(assignid);
		String billID = message.getStringHeader("billID");
		if(host.indexOf("?")>-1) {
    		String actdef = info.getActDefId();
    		String procdef = info.getProcDefId();
    		String mbosUrl = getMbosUrl(procdef, actdef, eid);
    		if(!StringUtils.isEmpty(mbosUrl)) {
    			// The stored page address is rewritten to its getWorkflowUrl endpoint before the
    			// assignment parameters are appended.
    			mbosUrl = mbosUrl.replace("page/loadPage", "mbosw/getWorkflowUrl");
    			url = mbosUrl + "&eid=" + newEid + "&assignId=" + assignid + "&appid=" + appId
    					+ "&billID=" + URLEncoder.encode(billID,"utf-8");
    			// Keeps the host's own extra parameters: for host "h/page?a=1&b=2" the tail "&b=2"
    			// from the first '&' is appended; a host with no '&' adds nothing.
    			url = url + (host.contains("&")? host.substring(host.indexOf("&"), host.length()) : "");
    			return url;
    		} 
        }
			
		if(host.indexOf("?")>-1) {
			url = url + "&storeEid=21231&name=approveui.navui&eid=" + newEid + "&assignId=" + assignid + "&appid=" + appId;
		} else {
			url = url + "/dealWithNotice.html?eid=" + newEid + "&assignId=" + assignid + "&appid=" + appId;
		}
	
		return url;
	}
	/**
	 * Matches rows whose url contains "eid=" plus the eid, narrowed by activity and process
	 * definition only when those ids are non-empty, so with both given three parameters are bound.
	 * Returns the first row's url, or "" when nothing matches or the query fails.
	 */
	private String getMbosUrl(String procid,String actDefId, String eid) {
		String url = "";
		try {
			List<Object> params = new ArrayList<Object>();
			StringBuffer sql = new StringBuffer("SELECT url FROM T_WFR_MBOS_WORKFLOW WHERE url like ?");
			params.add("%eid=" + eid + "%");
			if(!StringUtils.isEmpty(actDefId)) {
				sql.append(" and actDefId in (?)");
				params.add(actDefId);
			}
			if(!StringUtils.isEmpty(procid)) {
				sql.append(" and procdefid in (?)");
				params.add(procid);
			}
			IRowSet rowSet = DbUtil.executeQuery(ctx, sql.toString(), params.toArray());
			if(rowSet.next()) {
				url = rowSet.getString("url");
			}
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		return url;
	}

    /**
     * Reads the body in the eid's configured locale and uses the title instead when the model is
     * FLOWCENTERTODO or the body is null or empty; on an exception the value read so far, possibly
     * null, is returned.
     */
    private String parseContent()
    {
        String msgContent = null;
        XTServiceConfig instance = XTServiceConfig.getInstance();
        String eid = instance.getEidByDbCode(ctx.getAIS());
        Locale locale = getConfigLocale(eid);
        try {
            msgContent = message.getLocaleStringHeader("body",locale);
            if(MessageModelEnum.FLOWCENTERTODO == this.messageModel ||
            		 msgContent == null || msgContent.equals("")){// 流程中心模式或正文为空时取标题
                msgContent = message.getLocaleStringHeader("title",locale);
            }
            logger.debug("body="+message.getLocaleStringHeader("body",locale)+",title="+message.getLocaleStringHeader("title",locale));
        } catch (Exception e) {
            logger.error("XT Message parseContent() error!", e);
        }

        return msgContent;
    }

    @Override
    public List<String> getUsers()
    {
        List list = new ArrayList();

        try {
            UserFactory.getLocalInstance(ctx);
            String msgReceiver = this.message.getStringHeader("receiver");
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
     * A new timestamp on every call, so it reflects when it was asked, not when the message was
     * created.
     */
    public Date getUpdateTime()
    {
        return new Date();
    }

	public void clearTemporary() {

	}
	
	/**
	 * Falls back to "L2" when the eid has no configured locale, matching the l2 locale given to
	 * the context.
	 */
	private Locale getConfigLocale(String eid) {
		String localeStr = XTServiceConfig.getInstance().getLocale(eid);
		localeStr= StringUtils.isEmpty(localeStr)?"L2":localeStr;
		return LocaleUtils.getLocale(localeStr);
	}
	
	private static Context createContext(String solution, String ais) 
	{
		return new Context(new ObjectUuidPK(), solution, ais, new Locale("l2"));
	}
	
	/**
	 * Only when apiVersion is "flowcenter" and the sender id matches a row by user id or person id
	 * does the model become FLOWCENTERTODO; a query error is logged and leaves the model null.
	 */
	private void initMessageModel() {
		boolean ifInit = false;
		String apiVersion = (String) XTServiceConfig.getInstance().getXTInfoProperties().get("apiVersion");
		try {
			if ("flowcenter".equalsIgnoreCase(apiVersion)) {
				String sendId = message.getStringHeader("sendId");
				String quarySql = "SELECT 1 FROM T_PM_EASXTUSERMAP WHERE FUSERID = ? OR FPERSONID = ? ";
				IRowSet rowSet = DbUtil.executeQuery(ctx, quarySql,new Object[] { sendId, sendId });
				if (rowSet.next()) {
					ifInit = true;
				}
			}
		} catch (Exception e) {
			logger.error("XT Message ifInitFlowCenterMoudle error!", e);
		}
		if (ifInit) {
			this.messageModel = MessageModelEnum.FLOWCENTERTODO;
		}
	}
}
