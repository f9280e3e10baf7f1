package com.dornemex.lightapp.pa.api;

import com.dornemex.lightapp.pa.MessageModelEnum;
import com.dornemex.lightapp.pa.MessageTypeEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One message built for the mobile platform: what the pushers send for it.
 */
public interface IMessageAdapter
{
	MessageTypeEnum getType();

	/** null outside the flow-center mode. */
	MessageModelEnum getModel();

	/**
	 * Sent as the JSON "content" object, with keys such as text, url and itemtitle.
	 */
	Map<String, Object> getContent();

	/**
	 * Sent as the JSON "users" list.
	 */
	List<String> getUsers();

	/** A message that answers false is not pushed. */
	boolean isNeedSendXT();

	Date getUpdateTime();

	/** Called once the message has been pushed. */
	void clearTemporary();
}
