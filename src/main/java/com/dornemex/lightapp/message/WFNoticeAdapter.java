/*
 * Builds the payload for a workflow text notice and decides whether it should be pushed at all,
 * using per-tenant settings from XTServiceConfig looked up through the database code held in a
 * context made from the message's headers. The constructor fixes the context and the message
 * model, and every later call reads both. isNeedSendXT and getContent both go through
 * parseContent, which merges the localized title and body. getUsers yields the single receiver
 * header, and getType always reports TEXT.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.eas.base.message.MsgBizType;
import com.dornemex.eas.base.permission.UserFactory;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * 通知消息处理类
 */
public class WFNoticeAdapter implements IMessageAdapter
{
 
    private static Logger logger = Logger.getLogger(WFNoticeAdapter.class);
 
    private Message message = null;
 
    private Context ctx = null;

    /**
     * FLOWCENTERNOTICE when the configured apiVersion is "flowcenter" (any case), otherwise null;
     * it chooses which getContent branch runs.
     */
    private  MessageModelEnum messageModel=null;
 
    public boolean isNeedSendXT()
    {
    	   
        // Any mode value other than "0", including the empty default, keeps blacklist mode.
        boolean blackMode=true;//true:黑名单模式  false:白名单模式
        String dbCode = this.ctx.getAIS();
        String eid = XTServiceConfig.getInstance().getEidByDbCode(dbCode);
        String mode=XTServiceConfig.getInstance().getPubAcctProperty(eid, "WFMessage", "scope.text.pattern.mode","");
        if("0".equals(mode)){
        	blackMode=false;
        }
        Object content=	parseContent();
        //如果未取到多语言则不发送消息
        if(content==null){
        	return false;
        }
        String list=XTServiceConfig.getInstance().getPubAcctProperty(eid, "WFMessage", "scope.text.pattern.list","");
        // With no patterns configured the notice is sent whatever the mode.
        if(list==null||list.length()==0){
        	return true;
        }
        String[] patternList=list.split(";");
        boolean findStr=false;
        for(int i=0;i<patternList.length;i++){
        	// Each pattern is inserted as raw regex; with DOTALL the negative lookahead matches
        	// only text that nowhere contains it, so find() failing means the content contains it
        	// (or is empty), e.g. pattern "test" against "a test run".
        	String patternStr="^((?!"+patternList[i]+").)+$";
        	Pattern pattern=Pattern.compile(patternStr, Pattern.DOTALL);
    		Matcher matcher=pattern.matcher(content.toString());
    		if (!matcher.find()) {
    			findStr=true;
    			break;
    		}
        }
        // Blacklist sends only when no pattern was found; whitelist sends only when at least one
        // was found.
        if(blackMode){
        	//黑名单模式，如果被找到则不需要发送消息
        	if(findStr){
        		return false;	
        	}else{
        		return true;
        	}
        }else{
			//白名单模式，如果找到则需要发送消息
        	if(findStr){
        		return true;	
        	}else{
        		return false;
        	}
        	
        }
    }
 
    public WFNoticeAdapter(Message message)
    {
        logger.debug("WfNoticeAdapter init");
        this.message = message;
        // The context takes its solution and database code from headers, and that code selects the
        // tenant (eid) for every config lookup.
        this.ctx = createContext(message.getStringHeader("solution"),
                message.getStringHeader("databaseCenter"));
        initMessageModel();
    }
 
    @Override
    public MessageTypeEnum getType()
    {
        return MessageTypeEnum.TEXT;
    }
 
    public MessageModelEnum getModel()
    {
        return this.messageModel;
    }
 
    public Map<String, Object> getContent()
    {
        Map<String, Object> contents = new HashMap<String, Object>();
        String eid = XTServiceConfig.getInstance().getEidByDbCode(this.ctx.getAIS());
        String appId = XTServiceConfig.getInstance().getPubAcctProperty(eid, "WFMessage",
                "appId", ""); // 获取应用id
        Locale locale = getConfigLocale(eid);
        contents.put("appid", appId) ; // 应用id
        // Flow-center notices keep title and body in separate fields; other models get them merged
        // into one text.
        if (MessageModelEnum.FLOWCENTERNOTICE.equals( this.messageModel)) {
        	MsgBizType bizType = MsgBizType.getEnum(this.message.getIntHeader("bizType"));
        	String tagId = "notify";
        	// Only FORWARN notices are tagged "alarm"; every other biz type, including an unknown
        	// one, gets "notify".
        	if (MsgBizType.FORWARN == bizType) {
        	    tagId = "alarm";
        	}
        	contents.put("tagId", tagId);
            contents.put("itemtitle", this.message.getLocaleStringHeader("title",locale)); // 消息标题
            contents.put("text", this.message.getLocaleStringHeader("body",locale)); // 内容
            // A fresh random id is generated on every call, so two calls never share an assignId.
            contents.put("assignId", UUID.randomUUID() + "LCZSITEM");
        } else {
            contents.put("text", parseContent()); // 内容
        }
        
        // The English title is chosen only when the configured locale's display name equals "l1"
        // ignoring case.
        String wxtitle =  "l1".equalsIgnoreCase(locale.getDisplayName()) ? "notice" : "消息通知";
         // 标题
        contents.put("wxtitle", wxtitle);
        contents.put("sendId", this.message.getStringHeader("initiatorId")); // 发送人id
        contents.put("procinstid", this.message.getStringHeader("ProcessInstId")); // 消息的流程id
        contents.put("receiver", this.message.getStringHeader("receiver")); // 接收者
        return contents;
    }
 
    private String parseContent()
    {
        String eid = XTServiceConfig.getInstance().getEidByDbCode(this.ctx.getAIS());
        Locale locale = getConfigLocale(eid);
        String msgTitle = this.message.getLocaleStringHeader("title",locale);
        String msgBody = this.message.getLocaleStringHeader("body",locale);
        
        // 将title和body合并为一段内容
        msgTitle = StringUtils.isEmpty(msgTitle) ? msgBody : msgTitle;
        msgTitle = (StringUtils.isEmpty(msgBody)||!msgBody.startsWith(msgTitle)) ? msgTitle : "";
        if (StringUtils.isEmpty(msgTitle)) {
        	msgTitle = msgBody;
        } else {
            msgTitle = msgTitle + (StringUtils.isEmpty(msgBody) ? "" : ("\n" + msgBody));
        }
        
        logger.info("XT Notices parseContext() body="+this.message.getLocaleStringHeader("body",locale)
                +",title="+this.message.getLocaleStringHeader("title",locale));
        return msgTitle;
    }
 
    @Override
    public List<String> getUsers()
    {
        // Any exception is only logged, and the list comes back empty or with the one receiver
        // found before the failure.
        List list = new ArrayList<String>();
        try
        {
            UserFactory.getLocalInstance(this.ctx);
            String msgReceiver = this.message.getStringHeader("receiver"); // 消息接收者
            logger.info("XT Message getUsers() msgReceiver: "+msgReceiver);
            if (msgReceiver != null)
            {
                list.add(msgReceiver);
                logger.info("XT Message getUsers() userID:" + msgReceiver);
            }
        }
        catch (Exception e)
        {
            logger.error("XT Message getUsers() error!", e);
        }
        return list;
    }
 
    public Date getUpdateTime()
    {
        return new Date();
    }
 
    public void clearTemporary()
    {
 
    }
 
    private static Context createContext(String solution, String ais)
    {
        // Each call makes a context with a new random primary key and the "l2" locale.
        return new Context(new ObjectUuidPK(), solution, ais, new Locale("l2"));
    }
    
    /**
     * 获取该租户使用的语言环境
     * @param eid
     * @return
     */
    private Locale getConfigLocale(String eid) {
    	// 默认简体中文
    	String localeStr = XTServiceConfig.getInstance().getLocale(eid); // 读取配置的本地化环境
    	// An empty configured locale falls back to "L2".
    	localeStr = StringUtils.isEmpty(localeStr) ? "L2" : localeStr;
    	return LocaleUtils.getLocale(localeStr);
    }
    
    private void initMessageModel() {
    	String api = (String) XTServiceConfig.getInstance().getXTInfoProperties().get("apiVersion"); // 获取当前对接的API
    	this.messageModel = "flowcenter".equalsIgnoreCase(api) ? MessageModelEnum.FLOWCENTERNOTICE : null;
    }
}
