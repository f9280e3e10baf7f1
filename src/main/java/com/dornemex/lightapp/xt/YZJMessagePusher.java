package com.dornemex.lightapp.xt;

import com.dornemex.bos.Context;
import com.dornemex.lightapp.pa.IMessagePusher;
import com.dornemex.lightapp.pa.api.IMessageAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Pushes each message as JSON (users, type, model, content) by HTTP POST to the url of the
 * platform's settings item; the platform answers {"success": true, "msgId": ...}. The other
 * pushers differ from this one only in the item they read and the push type they report.
 */
public class YZJMessagePusher implements IMessagePusher
{
	private static Logger logger = Logger.getLogger(YZJMessagePusher.class);

	private final String itemName;

	private final String pushType;

	/**
	 * The account the factory hands is not needed: the XT platform's address is its item's.
	 */
	public YZJMessagePusher(String account) {
		// Every pusher built with an account lands on item XT, with push type "XT".
		this("XT", "XT");
	}

	protected YZJMessagePusher(String itemName, String pushType) {
		this.itemName = itemName;
		this.pushType = pushType;
	}

	public Map<String, Object> pushMessage(Context ctx, List<IMessageAdapter> adapters) {
		// To-dos and notices travel the same way.
		return pushNoitceMessage(ctx, adapters);
	}

	/**
	 * A message whose isNeedSendXT is false is skipped; the map is that of the last one pushed.
	 */
	public Map<String, Object> pushNoitceMessage(Context ctx, List<IMessageAdapter> adapters) {
		// Null when the list is empty or when no message needs sending. A later failed push
		// overrides an earlier success.
		Map<String, Object> result = null;
		for (IMessageAdapter adapter : adapters) {
			if (adapter.isNeedSendXT()) {
				result = push(adapter);
				// Called after every attempt, failed or not, because push never throws.
				adapter.clearTemporary();
			}
		}
		return result;
	}

	private Map<String, Object> push(IMessageAdapter adapter) {
		Map<String, Object> result = new HashMap<String, Object>();
		// These defaults stand when anything below throws, so a failure answers bResult false with
		// an empty sourceMsgId.
		result.put("bResult", Boolean.FALSE);
		result.put("sourceMsgId", "");
		result.put("pushType", pushType);
		try {
			JSONObject message = new JSONObject();
			message.put("users", adapter.getUsers());
			message.put("type", adapter.getType());
			// org.json drops a key put with null, so outside flow-center mode the JSON has no
			// "model".
			message.put("model", adapter.getModel());
			message.put("content", new JSONObject(adapter.getContent()));
			// A missing item throws a NullPointerException here. The catch below turns it into a
			// failed result.
			String url = XTServiceConfig.getInstance().getConfigurationItem(itemName).getProperty("url");
			JSONObject reply = post(url, message);
			logger.info("XT Messages push to " + url + " :: " + reply);
			// A reply with no "success" key counts as not accepted.
			result.put("bResult", Boolean.valueOf(reply.optBoolean("success")));
			result.put("sourceMsgId", reply.optString("msgId"));
		} catch (Exception e) {
			logger.error("XT Messages push to " + itemName + " failed!", e);
		}
		return result;
	}

	private static JSONObject post(String url, JSONObject message) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		try {
			out.write(message.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		// Error statuses still have their body parsed as JSON, so the platform's error gets
		// logged. A non-JSON body throws, and push catches it.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		try {
			return new JSONObject(new JSONTokener(new InputStreamReader(in, "UTF-8")));
		} finally {
			in.close();
		}
	}
}
