/*
 * Entry point that wraps an incoming workflow Message in a WFMessageAdapter and pushes it through
 * the pusher chosen by WFMessagePusherFactory. The adapter is built, logged, and then passed in a
 * one-element list to the pusher together with the caller's Context.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectStringPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.eas.base.permission.IUser;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.base.permission.UserInfo;
import com.dornemex.lightapp.pa.IMessagePusher;
import com.dornemex.lightapp.pa.api.IMessageAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class WFMessageHandler
{
	private static Logger logger = Logger.getLogger(WFMessageHandler.class);
    /**
     * A null message is only logged, and every exception is logged rather than thrown, so callers
     * get no signal of a failed push.
     */
    public static void sendMessageToXT(Message message, Context ctx) {
        try {
            logger.info("XT Messages:: receive message.....");
            if (message == null) {
                logger.info("XT Messages:: message is null!");
            } else {
            	System.out.println("XT Messages:: message");
                List<Message> messages = new ArrayList<Message>();
                messages.add(message);
                for(int i=0;i<messages.size();i++) {
                	// Building the adapter already queries the database and reads configuration,
                	// so a misconfigured context shows up here.
                	IMessageAdapter adapter = new WFMessageAdapter(messages.get(i));
	                logger.info("XT Messages :: receviers " + adapter.getUsers());
	                logger.info("XT Messages :: type " + adapter.getType());
                	logger.info("XT Messages :: send starting......");
                	IUser user = UserFactory.getLocalInstance(ctx);
                	String receiver = message.getStringHeader("receiver");
                	String userid = "";
                	try {
                	// The receiver header is used as a user primary key; if the lookup fails, the
                	// error is logged, userid stays empty and sending still goes ahead.
                	UserInfo userInfo = (UserInfo) user.getValue(new ObjectStringPK(receiver));
                	userid = userInfo.getId().toString();
                	} catch (Exception e) {
                		logger.error("XT Messages UserInfo get failed!",e);
                	}
                	sendMessage(adapter, ctx, userid,message);
                }
                logger.info("XT Messages :: send end......");
            }
        } catch (Exception e) {
            logger.error("XT Messages send failed!", e);
        }
    }
    
    /**
     * Passes an empty version string to the factory, so pushers built from the version argument
     * receive "", and always returns "1" whatever the push does.
     */
    private static String sendMessage(IMessageAdapter adapter, Context ctx, String userid,Message message)
    {
        List<IMessageAdapter> list = new ArrayList<IMessageAdapter>();
        list.add(adapter);

        IMessagePusher messagePusher = WFMessagePusherFactory.getWFMessagePusher("");
        
        messagePusher.pushMessage(ctx, list);

        return "1";

    }
    
	
	
}
