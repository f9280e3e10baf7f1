/*
 * Turns a workflow notice message into a link-type content map for the XT channel. The constructor
 * builds a Context from the solution and databaseCenter headers, then initMessageModel picks the
 * flow-center model using the same configuration and initiator-mapping check as the copy adapter.
 * getContent always sets appid, wxtitle, url, sender, process instance and receiver. In the
 * flow-center model it also adds a tag, the raw title and body and a random assignId; otherwise it
 * adds the merged text from parseContent. The URL is taken directly from the message's url header
 * and is not built here.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.eas.base.message.MsgBizType;
import com.dornemex.eas.base.permission.UserFactory;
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

public class WFLinkNoticeAdapter implements IMessageAdapter{
    private static Logger logger = Logger.getLogger(WFLinkNoticeAdapter.class);

    private Message message = null;
    private Context ctx = null;
    
    /**
     * Remains null unless initMessageModel selects FLOWCENTERNOTICE; null means the default
     * content path.
     */
    private MessageModelEnum messageModel = null;
    
    public boolean isNeedSendXT() {
        return true;
    }
    
    public WFLinkNoticeAdapter(Message message){
        this.message = message;
        // ctx is assigned first because initMessageModel queries the database through it.
        ctx = createContext(message.getStringHeader("solution"), message.getStringHeader("databaseCenter"));
        initMessageModel();
    }
    
    public MessageTypeEnum getType() {
        return MessageTypeEnum.LINK;
    }
    public MessageModelEnum getModel() {
        return this.messageModel;
    }

    Map<String,Object> contents=null;
    public Map<String, Object> getContent() {
        Map<String,Object> contents= new HashMap<String, Object>();

        String eid = XTServiceConfig.getInstance().getEidByDbCode(ctx.getAIS());
        String appId = XTServiceConfig.getInstance().getPubAcctProperty(eid,"WFMessage","appId","");
        // 获取语言
        Locale locale = getConfigLocale(eid);
        // Only a locale whose display name equals "l1", ignoring case, gets the English title;
        // every other locale gets the Chinese one.
        String wxtitle = "l1".equalsIgnoreCase(locale.getDisplayName())? "notice":"消息通知";
        contents.put("appid",appId);
        if(MessageModelEnum.FLOWCENTERNOTICE.equals(messageModel))
		{
        	MsgBizType bizType = MsgBizType.getEnum(message.getIntHeader("bizType"));
        	// The tag is "alarm" only when the bizType integer header maps to FORWARN, and
        	// "notify" for any other result.
        	String tagId = (MsgBizType.FORWARN == bizType)?"alarm":"notify";
        	contents.put("tagId", tagId);
			contents.put("itemtitle", message.getLocaleStringHeader("title", locale));
			contents.put("text", message.getLocaleStringHeader("body", locale));
	            
			contents.put("assignId", UUID.randomUUID() + "LCZSITEM");
		}else
			contents.put("text", parseContent());

        // These keys are written after the branch, so both models carry them.
        contents.put("todo","0");
        contents.put("wxtitle",wxtitle);
        // The url header is passed through unchanged, with no parameters appended.
        contents.put("url", message.getStringHeader("url"));
        contents.put("sendId", message.getStringHeader("initiatorId"));
        contents.put("procinstid",message.getStringHeader("ProcessInstId"));
        contents.put("receiver",message.getStringHeader("receiver"));
        return contents;
    }
    
    /**
     * Returns a single string instead of a map but merges title and body by the same rule as the
     * copy adapter. An empty title falls back to the body; a body that starts with the title is
     * used alone; otherwise they are joined with a newline, so title "Warn", body "Stock low"
     * gives "Warn\nStock low".
     */
    private String parseContent() {
        String eid = XTServiceConfig.getInstance().getEidByDbCode(ctx.getAIS());

        // 获取语言
        Locale locale = this.getConfigLocale(eid);
        
        String msgTitle="";
        String msgBody="";
        msgTitle = message.getLocaleStringHeader("title", locale);
        msgBody = message.getLocaleStringHeader("body", locale);
        msgTitle = (StringUtils.isEmpty(msgTitle))? msgBody:msgTitle;
        String msgContent= (!StringUtils.isEmpty(msgBody) && msgBody.startsWith(msgTitle))? "":msgTitle;
        msgContent = (StringUtils.isEmpty(msgContent))? msgBody:msgContent+((StringUtils.isEmpty(msgBody))?"":"\n"+msgBody);
        
        logger.info("XT ForWarn parseContext() body="+message.getLocaleStringHeader("body", locale)
        	+",title="+message.getLocaleStringHeader("title", locale));
        return msgContent;
    }

    public List<String> getUsers(){
        List<String> list= new ArrayList<String>();

        try {
            UserFactory.getLocalInstance(ctx);
            String msgReceiver = message.getStringHeader("receiver");
            logger.info("XT Message ForWarn getUsers() msgReceiver: "+ msgReceiver);
            // A missing receiver header, or any exception, leaves the returned list empty rather
            // than null.
            if (msgReceiver != null) {
                list.add(msgReceiver);
                logger.info("XT Message ForWarn getUsers() userID:" + msgReceiver);
            }
        } catch (Exception e) {
            logger.error("XT Message ForWarn getUsers() error!",e);
        }
        return list;
    }

    public Date getUpdateTime() {
        return new Date();
    }

    public void clearTemporary() {

    }

    private static Context createContext(String solution, String ais) {

        // The context gets a fresh primary key and a fixed locale, separate from the locale
        // configured for message text.
        return new Context(new ObjectUuidPK(), solution, ais, new Locale("l2"));
    }
    
    private Locale getConfigLocale(String eid) {
		String localeStr = XTServiceConfig.getInstance().getLocale(eid);
		// "L2" is used when the eid has no configured locale.
		localeStr = StringUtils.isEmpty(localeStr) ? "L2" : localeStr;
		return LocaleUtils.getLocale(localeStr);
	}
	
	/**
	 * Sets FLOWCENTERNOTICE only when apiVersion is "flowcenter" (any case), the process instance
	 * header is non-empty, and the initiator id appears as FUSERID or FPERSONID in the mapping
	 * table. Errors are logged and leave the model null.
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
            logger.error("XT Message ForWarn ifInitFlowCenterMoudle error!", e);
        }
        if(ifInit) {
            messageModel = MessageModelEnum.FLOWCENTERNOTICE;
        }
	}

}
