package com.dornemex.lightapp.pa;

import com.dornemex.bos.Context;
import com.dornemex.lightapp.pa.api.IMessageAdapter;

import java.util.List;
import java.util.Map;

/**
 * Delivers messages to one mobile platform.
 */
public interface IMessagePusher
{
	/**
	 * Pushes the to-do messages; answers as pushNoitceMessage does.
	 */
	Map<String, Object> pushMessage(Context ctx, List<IMessageAdapter> adapters);

	/**
	 * Pushes the notices. The map holds "bResult" (Boolean, the platform accepted), "sourceMsgId"
	 * (the id the platform gave) and "pushType"; null when no message was pushed.
	 */
	Map<String, Object> pushNoitceMessage(Context ctx, List<IMessageAdapter> adapters);
}
