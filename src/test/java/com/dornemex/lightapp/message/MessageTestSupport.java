package com.dornemex.lightapp.message;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.agent.MessageFactory;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.lightapp.xt.XTServiceConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import platform.PlatformStubServer;

/**
 * Each test gets a fresh stub platform server, empty tables and the base settings: data center
 * "dc" of tenant E1, host http://m.test/app, appId A1, eid NE1, XT at the stub server's /xt.
 */
public abstract class MessageTestSupport {
	protected static final Locale L1 = new Locale("L1");
	protected static final Locale L2 = new Locale("L2");
	/**
	 * A static counter, so every test in the run binds a port no earlier test used.
	 */
	private static int nextPort = 18100;

	protected String platformUrl;
	protected PlatformStubServer platform;

	@Before
	public void startPlatformAndClearTables() throws Exception {
		platformUrl = "http://localhost:" + nextPort++;
		platform = new PlatformStubServer(platformUrl);
		// The tables are shared by all tests, so each one starts empty. t_assign_xtmsg is what
		// rows() reads.
		for (String table : new String[] { "T_WFR_MBOS_WORKFLOW", "T_PM_EASXTUSERMAP", "T_BILL_ASSIGN", "t_assign_xtmsg" }) {
			DbUtil.execute(null, "DELETE FROM " + table, new Object[0]);
		}
		settings();
	}

	@After
	public void stopPlatform() {
		platform.stop();
	}

	/** The base settings and these lines ("$platform" is the stub server's address); later keys win. */
	protected void settings(String... lines) throws Exception {
		// The test's lines are appended after the base lines. Properties.load keeps the last value
		// of a repeated key, so test lines override base ones.
		StringBuilder text = new StringBuilder("eid.dc=E1\npubacct.E1.WFMessage.host=http://m.test/app\n"
				+ "pubacct.E1.WFMessage.appId=A1\npubacct.E1.WFMessage.eid=NE1\nitem.XT.url=$platform/xt\n");
		for (String line : lines) {
			text.append(line).append('\n');
		}
		File file = File.createTempFile("lightapp", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), text.toString().replace("$platform", platformUrl).getBytes("UTF-8"));
		// A new path makes XTServiceConfig.getInstance reload on its next call.
		System.setProperty(XTServiceConfig.CONFIG_PROPERTY, file.getPath());
		// The factory keeps the pusher type it first resolves; a new settings file starts it over.
		Field apiType = WFMessagePusherFactory.class.getDeclaredField("APITYPE");
		apiType.setAccessible(true);
		// Zero makes the next factory call resolve the pusher again. APITYPE must stay a static
		// int or this reflection fails.
		apiType.setInt(null, 0);
	}

	/** A notice (type 1) of the given business type, its receivers made users. */
	protected static Message notice(String bizType, String receiver, String title, String body) {
		// Data center "dc" maps to tenant E1 through eid.dc in the base settings.
		Message message = headers(MessageFactory.newMessage(), "solution", "eas", "databaseCenter", "dc", "type", "1",
				"bizType", bizType, "receiver", receiver);
		message.setLocaleStringHeader("title", title, L2);
		message.setLocaleStringHeader("body", body, L2);
		// Receivers are split on ';' as the handlers split them, so every receiver exists as a
		// user.
		for (String user : receiver.split(";")) {
			UserFactory.addUser(user);
		}
		return message;
	}

	/** A to-do as LightAppProcessAssistHandler builds it, its receiver made a user. */
	protected static Message todo(String receiver, String predetails) {
		Message message = headers(MessageFactory.newMessage(), "solution", "eas", "databaseCenter", "dc", "receiver", receiver,
				"assignid", "AS1", "sendId", "S1", "bizfunction", "ApproveUIFunction", "billID", "BILL 1");
		message.setLocaleStringHeader("predetails", predetails, L2);
		message.setLocaleStringHeader("title", "请审批", L2);
		message.setLocaleStringHeader("body", "采购订单 PO-1", L2);
		UserFactory.addUser(receiver);
		return message;
	}

	protected static Message headers(Message message, String... namesAndValues) {
		// Name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			message.setStringHeader(namesAndValues[i], namesAndValues[i + 1]);
		}
		return message;
	}

	/** The one message the receiver got. */
	protected JSONObject received(String receiver) {
		List<JSONObject> inbox = platform.inbox(receiver);
		// Fails when the receiver got none, or more than one.
		assertEquals("messages for " + receiver, 1, inbox.size());
		return inbox.get(0);
	}

	protected JSONObject content(String receiver) {
		return received(receiver).getJSONObject("content");
	}

	protected int count(String receiver) {
		return platform.inbox(receiver).size();
	}

	/** The rows of t_assign_xtmsg as msgid|fassignid|fuserid|procinstid|pushtype. */
	protected static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		IRowSet rowSet = DbUtil.executeQuery(null, "SELECT * FROM t_assign_xtmsg", new Object[0]);
		while (rowSet.next()) {
			rows.add(rowSet.getString("msgid") + "|" + rowSet.getString("fassignid") + "|" + rowSet.getString("fuserid") + "|"
					+ rowSet.getString("procinstid") + "|" + rowSet.getString("pushtype"));
		}
		return rows;
	}

	protected static void mobileForm(String url, String actDefId, String procDefId) throws Exception {
		DbUtil.execute(null, "INSERT INTO T_WFR_MBOS_WORKFLOW (url, actDefId, procdefid) VALUES (?, ?, ?)",
				new Object[] { url, actDefId, procDefId });
	}
}
