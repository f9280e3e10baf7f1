// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.service.message.agent;

import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.jms.TextMessage;

public class MessageFactory {
	public static Message newMessage() {
		return new TextMessage();
	}
}
