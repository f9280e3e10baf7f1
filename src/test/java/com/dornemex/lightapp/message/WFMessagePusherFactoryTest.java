/*
 * Tests how WFMessagePusherFactory picks a pusher from the settings, and what the flow-center mode
 * sends and records. Each settings() call writes a fresh file and resets the factory's cached
 * APITYPE, so each case sees only its own keys plus the base ones. Pushes are checked through the
 * platform server's inbox, where each message carries the path it was posted to. They are also
 * checked through t_assign_xtmsg rows, which tie the platform's msgId to the assignment, user,
 * process instance and push type.
 */
package com.dornemex.lightapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.lightapp.dingtalk.DingtalkMessagePusher;
import com.dornemex.lightapp.dingtalk.DingtalkNoticeMessagePusher;
import com.dornemex.lightapp.dingtalk.DingtalkTaskPusher;
import com.dornemex.lightapp.kcclight.KccLightMessagePusher;
import com.dornemex.lightapp.pa.IMessagePusher;
import com.dornemex.lightapp.welink.WeLinkMessagePusher;
import com.dornemex.lightapp.wx.WXMessagePusher;
import com.dornemex.lightapp.xt.MultiAppPusher;
import com.dornemex.lightapp.xt.YZJFlowCenterPusher;
import com.dornemex.lightapp.xt.YZJMessagePusher;
import com.dornemex.lightapp.xt.YZJMessageTokenPusher;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** The settings pick the pusher that delivers, and the flow-center mode. */
public class WFMessagePusherFactoryTest extends MessageTestSupport {

	@Test
	public void eachPlatformGetsTheNoticeOnItsPath() throws Exception {
		// Each row pairs an extra settings line with the path expected. apiVersion=old and the
		// empty line both post to /xt, the base item.XT url.
		String[][] platforms = { { "item.WX.url=$platform/wx", "/wx" }, { "item.DingTalk.url=$platform/dingtalk", "/dingtalk" },
				{ "item.WeLink.url=$platform/welink", "/welink" }, { "item.KccAPI.url=$platform/kcc", "/kcc" },
				{ "item.MultiApp.url=$platform/multi", "/multi" }, { "xtinfo.apiVersion=old", "/xt" }, { "", "/xt" } };
		for (int i = 0; i < platforms.length; i++) {
			settings(platforms[i][0]);
			// A new receiver on each pass (p0, p1, ...) keeps every inbox to the one message that
			// received() requires.
			WFNoticeHandler.onMessage(headers(notice("1", "p" + i, "A", "B"), "ProcessInstId", "PI" + i, "assignid", "AS" + i));
			JSONObject message = received("p" + i);
			assertEquals(platforms[i][1], message.getString("path"));
			// Every platform here records push type 0, with the row keyed by the msgId the
			// platform returned.
			assertTrue(rows().contains(message.getString("msgId") + "|AS" + i + "|p" + i + "|PI" + i + "|0"));
		}
	}

	@Test
	public void settingsPickThePusherInOrderOfPrecedence() throws Exception {
		// Each row keeps the previous row's new key and adds one more, so the expected class shows
		// that the new key outranks it. An item.OtherApp key over DingTalk apiType 3 yields no
		// pusher at all.
		Object[][] cases = { { YZJMessageTokenPusher.class }, { YZJMessagePusher.class, "xtinfo.apiVersion=old" },
				{ WXMessagePusher.class, "xtinfo.apiVersion=old", "item.WX.url=u" },
				{ DingtalkMessagePusher.class, "item.WX.url=u", "item.DingTalk.url=u" },
				{ WeLinkMessagePusher.class, "item.DingTalk.url=u", "item.WeLink.url=u" },
				{ DingtalkNoticeMessagePusher.class, "item.WeLink.url=u", "item.DingTalk.apiType=2" },
				{ YZJFlowCenterPusher.class, "item.DingTalk.apiType=2", "xtinfo.apiVersion=flowcenter" },
				{ DingtalkTaskPusher.class, "xtinfo.apiVersion=flowcenter", "item.DingTalk.apiType=3" },
				{ null, "item.DingTalk.apiType=3", "item.OtherApp.url=u" },
				{ KccLightMessagePusher.class, "item.OtherApp.url=u", "item.KccAPI.url=u" },
				{ MultiAppPusher.class, "item.KccAPI.url=u", "item.MultiApp.url=u" } };
		for (Object[] row : cases) {
			// copyOfRange with String[].class turns the row's Object tail into the String varargs
			// array that settings expects.
			settings(Arrays.copyOfRange(row, 1, row.length, String[].class));
			IMessagePusher pusher = WFMessagePusherFactory.getWFMessagePusher("");
			assertEquals(Arrays.toString(row), row[0], pusher == null ? null : pusher.getClass());
		}
	}

	@Test
	public void flowCenterModeSendsFlowCenterItemsAndRecordsPushType2() throws Exception {
		settings("xtinfo.apiVersion=flowcenter");
		// The user mapping I1 to P1 lines up with the to-do's sendId P1.
		DbUtil.execute(null, "INSERT INTO T_PM_EASXTUSERMAP (FUSERID, FPERSONID) VALUES ('I1', 'P1')", new Object[0]);
		// The business type picks the tag: type 1 gives notify and type 3 gives alarm. Flow-center
		// notices get an assignId ending in LCZSITEM.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "采购订单", "已提交"), "ProcessInstId", "PI1", "sourceIDs", "AS1|PI1|B1",
				"initiatorId", "I1", "assignid", "AS1"));
		// An empty ProcessInstId and assignid are recorded as empty fields, giving the row
		// msgId||u2||2.
		WFNoticeHandler.onMessage(headers(notice("3", "u2", "预警", "库存不足"), "ProcessInstId", "", "assignid", ""));
		WFMessageHandler.sendMessageToXT(headers(todo("u3", "张三的采购订单"), "sendId", "P1"), null);
		JSONObject notice = received("u1");
		JSONObject content = notice.getJSONObject("content");
		assertEquals("FLOWCENTERNOTICE", notice.getString("model"));
		assertEquals("采购订单", content.getString("itemtitle"));
		assertEquals("已提交", content.getString("text"));
		assertEquals("notify", content.getString("tagId"));
		assertTrue(content.getString("assignId").endsWith("LCZSITEM"));
		assertEquals("alarm", content("u2").getString("tagId"));
		// Flow-center pushes record push type 2, and the rows come back in the order they were
		// pushed.
		assertEquals(Arrays.asList(notice.getString("msgId") + "|AS1|u1|PI1|2", received("u2").getString("msgId") + "||u2||2"), rows());
		assertEquals("FLOWCENTERTODO", received("u3").getString("model"));
		assertEquals("请审批", content("u3").getString("text"));
	}

	@Test
	public void flowCenterCirculationAndUrgentNoticesOfAMappedInitiator() throws Exception {
		settings("xtinfo.apiVersion=flowcenter");
		// Mapping I2 to P2, with P2 as the person in sourceIDs, makes the expected sendId I2,
		// which is also PI2's initiator.
		DbUtil.execute(null, "INSERT INTO T_PM_EASXTUSERMAP (FUSERID, FPERSONID) VALUES ('I2', 'P2')", new Object[0]);
		EnactmentServiceFactory.putProcessInst(new ProcessInstInfo("PI2", "I2", "B2", new ActivityInstInfo("PD2", "AD2")));
		EnactmentServiceFactory.putAssignment(new com.dornemex.bos.workflow.AssignmentInfo("AS2", "PI2", "PD2", "AD2", null));
		// In flow-center mode a circulation becomes FLOWCENTERREAD. The sender's name moves into
		// the item title, and the text keeps only the title and opinion lines.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "传阅：采购单", "传阅[采购单]传阅人:李四传阅意见:请阅"),
				"sourceIDs", "PASS::PI2:B2:P2:x:1:AS2:PASS2", "assignid", "AS2", "ProcessInstId", "PI2"));
		// An urgent notice (type 2) stays FLOWCENTERNOTICE, and its body is used as the text.
		WFNoticeHandler.onMessage(headers(notice("2", "u2", "催办", "请尽快处理"), "sourceID", "AS2", "assignid", "AS2", "ProcessInstId", "PI2"));
		assertEquals("FLOWCENTERREAD", received("u1").getString("model"));
		assertEquals("李四的传阅", content("u1").getString("itemtitle"));
		assertEquals("传阅：采购单\n传阅意见：请阅", content("u1").getString("text"));
		assertEquals("I2", content("u1").getString("sendId"));
		assertEquals("FLOWCENTERNOTICE", received("u2").getString("model"));
		assertEquals("I2", content("u2").getString("sendId"));
		assertEquals("请尽快处理", content("u2").getString("text"));
	}
}
