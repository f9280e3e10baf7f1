/*
 * Receives a workflow message, filters it by tenant setup, send flags and configured biz types,
 * and splits it into one message per receiver. For each receiver it resolves the user, picks one
 * adapter by a fixed order of checks (urgent, circulation, copy, bill-linked process instance,
 * warning with link, plain notice) and hands it to a pusher. When the push succeeds, saveXTMsg
 * records the pushed message id against the assignment, user and process instance in
 * t_assign_xtmsg. A failure for one receiver is logged and the loop goes on to the next.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectStringPK;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.agent.MessageFactory;
import com.dornemex.eas.base.message.MsgBizType;
import com.dornemex.eas.base.message.MsgType;
import com.dornemex.eas.base.permission.IUser;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.lightapp.pa.IMessagePusher;
import com.dornemex.lightapp.pa.api.IMessageAdapter;
import com.dornemex.lightapp.xt.XTServiceConfig;
import com.dornemex.util.ConfigurationItem;
import com.dornemex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * 工作流消息处理类
 */
public class WFNoticeHandler
{
    private static Logger logger = Logger.getLogger(WFNoticeHandler.class);
 
    /**
     * Returns 1 on every path, including early filtering, an empty split and a caught exception,
     * so the caller cannot tell these outcomes apart.
     */
    public static int onMessage(Message message)
    {
        try
        {
            // 根据message生成context
            Context ctx = createContext(message.getStringHeader("solution"), message.getStringHeader("databaseCenter"));
            logger.error("XT notice :: receive notice....." + message.getStringHeader("receiver"));
            String isSendCommon = message.getStringHeader("isSendCommon"); // 是否为常规消息
            String isSendEmail = message.getStringHeader("isSendEmail");   // 是否为邮件消息
            String isSendMobile = message.getStringHeader("isSendMobile"); // 消息是否为手机
            String isParamSuspend = message.getStringHeader("isParamSuspend");
            
            // 检查该消息是否需要处理
            boolean shouldHandle = checkShouldHandle(ctx);
            logger.error("XT notice :: checkShouldHandle："+shouldHandle);
            if (!shouldHandle)
            {
                logger.error("XT notice :: return shouldHandle ");
                return 1;
            }
            logger.error("XT notice :: isSendMobile： "+isSendMobile+",isSendEmail： "+isSendEmail+",isParamSuspend： "+isParamSuspend);
            // 如果不是中断单据的消息
            if (!"true".equals(isParamSuspend) && ("true".equals(isSendMobile) || "true".equals(isSendEmail)))  
            {
                logger.error("XT notice :: return isParamSuspend ");
                return 1;
            }
            
            // 获取是否传消息的配置开关
            String dbCode = ctx.getAIS();
            String eid = XTServiceConfig.getInstance().getEidByDbCode(dbCode);
            
            // Only the exact value "false" stops use of the process-instance adapter; an empty or
            // missing setting allows it.
            String noticeOpenBill = XTServiceConfig.getInstance().getPubAcctProperty(eid, 
            		"WFMessage", "noticeOpenBill", "");
             
            // A null or empty result (filtered biz type, no receivers, non-notice type) skips the
            // loop and still returns 1.
            List<Message> messages = parseMessage(message,eid);
            if (messages != null && messages.size() > 0)
            {
                Message msg = null;
                for (int i = 0; i < messages.size(); i++)
                {
                    msg = messages.get(i);
                    String receivers = msg.getStringHeader("receiver"); // 获取接收者
                    // After parseMessage each message usually holds one receiver, but the header
                    // is split again so a message kept whole still yields one push per id.
                    String[] re = receivers.split(";");
                    for (int j = 0; j < re.length; j++)
                    {
                        try
                        {
                            // 查询用户出错时打印异常,继续处理下一个接收者
                            String receiver = re[j];
                            IUser user = UserFactory.getLocalInstance(ctx);
                            // The receiver string is used as the user's primary key; a lookup
                            // failure lands in the per-receiver catch below.
                            UserInfo userInfo = (UserInfo)user.getValue(new ObjectStringPK(receiver));
                            String userid = userInfo.getId().toString();
                            String procinstId = msg.getStringHeader("ProcessInstId"); // 流程实例id
                            String assignId = msg.getStringHeader("assignid"); // 流程的活动实例id
                            List<IMessageAdapter> passlist = new ArrayList<IMessageAdapter>();
                            // Type and bizType are read from the original message, not the split
                            // copy; copyMessage does not carry the type header.
                            MsgType type = MsgType.getEnum(message.getIntHeader("type"));
                            MsgBizType bizType = MsgBizType.getEnum(message.getIntHeader("bizType"));
                            // Checks run in this order and the first match wins, so an urgent
                            // notice is never treated as circulation or copy even if its title
                            // would match.
                            if (type.equals(MsgType.NOTICE) && bizType==MsgBizType.URGENT) // 紧急消息
                            {
                                IMessageAdapter adapter = new WFUrgentAdapter(msg);
                                passlist.add(adapter);
                            } 
                            else if(msg.getStringHeader("titlel2").indexOf("传阅")>-1) // 传阅消息
                            {
                                IMessageAdapter adapter = new WFPassAdapter(messages.get(i));
                                passlist.add(adapter);
                            }
                            else if (bizType.getValue() == 80) // 抄送消息
                            {
                                IMessageAdapter adapter = new WFCopyAdapter(msg);
                                passlist.add(adapter);
                            }
                            else if (!StringUtils.isEmpty(procinstId) && messageHasBillidConf(msg) && !"false".equals(noticeOpenBill))
                            {
                                IMessageAdapter adapter = new WFProcessinstAdapter(msg);
                                passlist.add(adapter);
                            }
                            else if (bizType == MsgBizType.FORWARN && !StringUtils.isEmpty(message.getStringHeader("url")))
                            {
                                IMessageAdapter adapter = new WFLinkNoticeAdapter(msg);
                                passlist.add(adapter);
                            }
                            else
                            {
                                IMessageAdapter adapter = new WFNoticeAdapter(msg);
                                passlist.add(adapter);
                            }
                            // Each receiver gets its own push call with a one-element adapter
                            // list.
                            saveXTMsg(ctx,userid,procinstId,assignId,passlist);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            logger.error("WX Messages :: send erring......" + e.getMessage());
                            logger.error("WX Messages :: send erring......go next", e);
                        }
                    }
                }
                logger.error("WX Messages :: send ending......");
                return 1;
            }
 
        }
        catch (Exception e)
        {
            logger.error("XT Messages send failed!", e);
        }
        return 1;
    }
 
    private static void saveXTMsg(Context ctx,String userid,String procinstId,String assignId,List<IMessageAdapter> passlist) {
        // A null map from the pusher means nothing is recorded.
        IMessagePusher messagePusher = WFMessagePusherFactory.getWFMessagePusher("");
        Map<String, Object> map = messagePusher.pushNoitceMessage(ctx, passlist);
        if (map == null) {
            return;
        }
        // Unboxing throws if the map has no "bResult" entry; that exception reaches the
        // per-receiver catch in onMessage.
        boolean bResultPass = (Boolean) map.get("bResult");
        logger.info("XT Messages send result :: " + bResultPass);
        String MsgId = (String)map.get("sourceMsgId");
        // "flowCenter" push results are stored as type "2", any other push type as "0".
        String pushType = "flowCenter".equals(map.get("pushType")) ? "2" : "0";
        if ((bResultPass) && (!"".equals(MsgId))) {
            // Example: procinstId "", assignId "" and pushType "0" stores nothing; the same ids
            // with pushType "2" are still inserted.
            if (("".equals(procinstId)) && ("".equals(assignId)) && (!"2".equals(pushType))) {
                return;
            }
            try {
                String sql = " insert into t_assign_xtmsg(msgid,fassignid,fuserid,procinstid,pushtype) values(?,?,?,?,?)";
                DbUtil.execute(ctx, sql, new Object[] { MsgId,assignId, userid, procinstId, pushType });
            } catch (Exception e) {
                logger.error("XT Messages :: localException1 " + e.getMessage());
            }
        }
    
    }

    private static Context createContext(String solution, String ais)
    {
        // Same construction as the adapter's: a new random primary key, the header values and the
        // "l2" locale.
        return new Context(new ObjectUuidPK(), solution, ais, new Locale("l2"));
    }
 
    /**
     * 检查该消息是否需要处理
     * 
     * @param ctx
     * @return
     */
    private static boolean checkShouldHandle(Context ctx)
    {
        // Decides by configuration alone; the message content plays no part.
        XTServiceConfig configInstance = XTServiceConfig.getInstance();
        ConfigurationItem otherAppItem = configInstance.getConfigurationItem("OtherApp");
        ConfigurationItem multiApp = configInstance.getConfigurationItem("MultiApp");
        String eid = null;
        String host = null;
        try
        {
            eid = configInstance.getEidByDbCode(ctx.getAIS());
            host = XTServiceConfig.getInstance().getPubAcctProperty(eid, "WFMessage", "host", "");
        }
        catch (Exception e)
        {
 
        }
        // 如果配置了多个app
        if (multiApp != null)
        {
            return true;
        }
        // 如果未配置multiApp且配置了eid、host且未配置otherApp
        if (!StringUtils.isEmpty(eid) && (!StringUtils.isEmpty(host)) && otherAppItem == null)
        {
            return true;
        }
        return false;
    }
 
    /**
     * 检查sourceIDs按"|"拆分后第三段是否有值
     */
    private static  boolean messageHasBillidConf(Message message) {
    	boolean flag = true;
    	String sourceIDs = message.getStringHeader("sourceIDs");
    	if(!StringUtils.isEmpty(sourceIDs)) {
    		String[] split = sourceIDs.split("\\|");
    		flag = split != null && split.length > 2 && !StringUtils.isEmpty(split[2]);
    	}else {
    		flag = false;
    	}
    	return flag;
    }
    
    private static List<Message> parseMessage(Message message, String eid)
    {
        List<Message> messages = new ArrayList<Message>();
        String receivers = message.getStringHeader("receiver");
        MsgType type = MsgType.getEnum(message.getIntHeader("type"));
        MsgBizType bizType = MsgBizType.getEnum(message.getIntHeader("bizType"));
        logger.info("XT Messages send bizType==="+bizType);
        
        String needSendMessageType=null;
        String notSendMessageType=null;
        needSendMessageType=XTServiceConfig.getInstance().getPubAcctProperty(eid, "WFMessage","needSendMessageType","");
        notSendMessageType=XTServiceConfig.getInstance().getPubAcctProperty(eid, "WFMessage","notSendMessageType","");
        
        boolean needSend=false;
        // These biz types (and raw value 80) always pass; others pass only when listed by number
        // in needSendMessageType.
        if (bizType == MsgBizType.WORKFLOW || bizType == MsgBizType.URGENT || bizType == MsgBizType.FORWARN || bizType == MsgBizType.ASYNCHRONISM || bizType.getValue() == 80)
        {
            needSend=true;
        } else {
        	if(!StringUtils.isEmpty(needSendMessageType)){
        		String[] ids=needSendMessageType.split(",");
        		MsgBizType needBizType=null;
        		for(int i=0;i<ids.length;i++){
        			// A non-numeric entry throws NumberFormatException, which is caught in
        			// onMessage and stops the whole message.
        			needBizType=MsgBizType.getEnum(Integer.valueOf(ids[i]));
        			if(needBizType==bizType){
        				needSend=true;
        				break;
        			}
        		}
        	}
         	if(!needSend){
         		return null;
         	}
        }
        //排除不发送的消息
        needSend=true;
        if(!StringUtils.isEmpty(notSendMessageType)){
        	String[] ids=notSendMessageType.split(",");
    		MsgBizType needBizType=null;
    		for(int i=0;i<ids.length;i++){
    			needBizType=MsgBizType.getEnum(Integer.valueOf(ids[i]));
    			if(needBizType==bizType){
    				needSend=false;
    				break;
    			}
    		}
        }
     	if(!needSend){
     		return null;
     	}
        //如果消息接收者为空，则不继续处理
        List receiverIDs = parseReceivers(receivers);
        int receiverSize = receiverIDs.size();
        if (receiverSize == 0) return null;
        if (receiverSize == 1)
        {
            // A single receiver keeps the original message object, only rewriting its receiver
            // header; a single non-notice receiver returns an empty list.
            if (type.equals(MsgType.NOTICE))
            {
                message.setStringHeader("receiver", String.valueOf(receiverIDs.get(0)));
                messages.add(message);
                return messages;
            }
        } else if (type.equals(MsgType.NOTICE)){
            //如果消息类型是通知消息，按接收者拆分为多条消息
            for (int i = 0; i < receiverSize; i++)
            {
                // Several receivers each get a copied message with one receiver; non-notice
                // messages with several receivers also return an empty list.
                Message newMessage = copyMessage(message);
                newMessage.setStringHeader("receiver", receiverIDs.get(i).toString());
                messages.add(newMessage);
            }
            return messages;
        }
        return messages;
    }
 
    /**
     * 按分号拆分接收者
     * 
     * @param str
     * @return
     */
    private static List<String> parseReceivers(String str)
    {
        List receiverIDs = new ArrayList();
        if ((str == null) || (str.trim().equalsIgnoreCase("")))
            return receiverIDs;
        // StringTokenizer skips empty tokens, so "u1;;u2;" yields [u1, u2]; ids are not trimmed.
        if (str.indexOf(";") != -1) {
            StringTokenizer stReveivers = null;
            stReveivers = new StringTokenizer(str, ";");
            while (stReveivers.hasMoreTokens()) {
                receiverIDs.add(stReveivers.nextToken());
            }
        } else {
            receiverIDs.add(str);
        }
        return receiverIDs;
    }
 
    private static Message copyMessage(Message message)
    {
        // Only the listed headers are copied; type is not, so later reads of it must use the
        // original message.
        Message newMessage = MessageFactory.newMessage();
        newMessage.setStringHeader("databaseCenter", message.getStringHeader("databaseCenter"));
        newMessage.setStringHeader("solution", message.getStringHeader("solution"));
        newMessage.setStringHeader("receiver", message.getStringHeader("receiver"));
        newMessage.setStringHeader("sourceID", message.getStringHeader("sourceID"));
        newMessage.setStringHeader("sourceIDs", message.getStringHeader("sourceIDs"));
        newMessage.setStringHeader("initiatorId", message.getStringHeader("initiatorId"));
        newMessage.setStringHeader("ProcessInstId", message.getStringHeader("ProcessInstId"));
        newMessage.setStringHeader("activityDefId", message.getStringHeader("activityDefId"));
        newMessage.setStringHeader("ProcessDefId", message.getStringHeader("ProcessDefId"));
        newMessage.setStringHeader("assignid", message.getStringHeader("assignid"));
        newMessage.setStringHeader("bizType", message.getStringHeader("bizType"));
 
        // The url is copied only when non-empty, trimmed; a blank one is left unset on the copy.
        if (!StringUtils.isEmpty(message.getStringHeader("url"))) {
            newMessage.setStringHeader("url", message.getStringHeader("url").trim());
        }
        // 添加多语言头
        for (int i = 1; i < 4; i++)
        {
            String localString = "L" + i;
            Locale locale = new Locale(localString);
            newMessage.setLocaleStringHeader("title", message.getLocaleStringHeader("title",locale), locale);
            newMessage.setLocaleStringHeader("body", message.getLocaleStringHeader("body",locale), locale);
            newMessage.setLocaleStringHeader("sender", message.getLocaleStringHeader("sender",locale), locale);
        }
        return newMessage;
    }
}
