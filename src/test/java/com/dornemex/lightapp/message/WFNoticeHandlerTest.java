/*
 * Tests WFNoticeHandler.onMessage by feeding it workflow notices built with the shared test
 * helpers, then checking what each receiver got and which rows were recorded. Each test sets
 * headers and settings, calls onMessage once per notice, and reads back the pushed message, its
 * content and the recorded rows. The cases cover how the business type and source-id headers pick
 * the link that is built. They also cover the filters that drop a notice: app settings, mobile and
 * email copies, type lists, unknown users and title patterns.
 */
package com.dornemex.lightapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/** WFNoticeHandler.onMessage routes each notice to its adapter, pushes it and records it. */
public class WFNoticeHandlerTest extends MessageTestSupport {

	/**
	 * Expects exactly one recorded row: the pushed msgId followed by the given suffix. The suffix
	 * holds assignment id, receiver and process instance, then 0, e.g. |AS1|u1|PI1|0. Returns the
	 * content for further checks.
	 */
	private JSONObject pushedAndRecorded(String receiver, String row) throws Exception {
		JSONObject message = received(receiver);
		assertEquals("/xt", message.getString("path"));
		assertEquals(Arrays.asList(message.getString("msgId") + row), rows());
		return message.getJSONObject("content");
	}

	@Test
	public void plainNoticeIsPushedAsMergedText() throws Exception {
		// Business type 1 with no source ids stays plain text: the title and body are joined by a
		// newline, and the heading falls back to the generic notice title.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "请假单", "已审批"), "assignid", "AS1", "ProcessInstId", "PI1"));
		assertEquals("TEXT", received("u1").getString("type"));
		JSONObject content = pushedAndRecorded("u1", "|AS1|u1|PI1|0");
		assertEquals("请假单\n已审批", content.getString("text"));
		assertEquals("消息通知", content.getString("wxtitle"));
	}

	@Test
	public void urgentNoticeLinksTheAssignmentsMobileForm() throws Exception {
		// Type 2 follows the sourceID assignment to its process and activity definitions (PD2,
		// AD2), which is where the registered mobile form is found.
		EnactmentServiceFactory.putAssignment(new AssignmentInfo("AS2", "PI2", "PD2", "AD2", new ActivityDef()));
		mobileForm("http://mbos.test/page/loadPage?eid=E1&f=2", "AD2", "PD2");
		WFNoticeHandler.onMessage(headers(notice("2", "u1", "催办", "请尽快处理"), "sourceID", "AS2", "assignid", "AS2", "ProcessInstId", "PI2"));
		JSONObject content = pushedAndRecorded("u1", "|AS2|u1|PI2|0");
		assertEquals("http://mbos.test/mbosw/getWorkflowUrl?eid=E1&f=2&eid=NE1&type=message&appid=A1&assignId=AS2&fprocinstid=PI2",
				content.getString("url"));
		assertEquals("您有催办消息", content.getString("wxtitle"));
	}

	@Test
	public void circulationNoticeLinksThePassDetail() throws Exception {
		// The colon-separated sourceIDs supply, in order, the process instance, bill, person,
		// repass flag, assignment and pass id. The URL below takes each of these except the x
		// segment.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "传阅：采购单", "传阅[采购单]传阅人:李四传阅意见:请阅"),
				"sourceIDs", "PASS::PI3:BILL3:P3:x:1:AS3:PASS3", "assignid", "AS3", "ProcessInstId", "PI3"));
		JSONObject content = pushedAndRecorded("u1", "|AS3|u1|PI3|0");
		// The body's marked passer and opinion are pulled out and reordered as passer, title, then
		// the opinion with a full-width colon.
		assertEquals("李四的传阅\n传阅：采购单\n传阅意见：请阅", content.getString("text"));
		assertEquals("http://m.test/app/passAssignDetail.html?eid=NE1&type=myreceive&appid=A1&billID=BILL3&assignID=AS3"
				+ "&fprocinstid=PI3&personID=P3&isAllowrepass=1&passId=PASS3", content.getString("url"));
	}

	@Test
	public void copyNoticeLinksTheOtherDetails() throws Exception {
		// Type 80 is COPY in MsgBizType; the initiatorId header becomes fpersonuserid.
		WFNoticeHandler.onMessage(headers(notice("80", "u1", "抄送", "采购单"), "ProcessInstId", "PI4", "initiatorId", "I4", "assignid", "AS4"));
		JSONObject content = pushedAndRecorded("u1", "|AS4|u1|PI4|0");
		assertEquals("抄送消息", content.getString("wxtitle"));
		assertEquals("http://m.test/app/otherDetails.html?viewtype=message&eid=NE1&type=message&fpersonuserid=I4&appid=A1&fprocinstid=PI4",
				content.getString("url"));
	}

	@Test
	public void processNoticeOfABillLinksTheOtherDetails() throws Exception {
		// A type 1 notice whose sourceIDs end in a bill id is linked to the same details page as a
		// copy, but keeps the generic heading.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "流程启动", "采购单"), "ProcessInstId", "PI5", "initiatorId", "I5",
				"assignid", "AS5", "sourceIDs", "AS5|PI5|BILL5"));
		JSONObject content = pushedAndRecorded("u1", "|AS5|u1|PI5|0");
		assertEquals("消息通知", content.getString("wxtitle"));
		assertEquals("http://m.test/app/otherDetails.html?viewtype=message&eid=NE1&type=message&fpersonuserid=I5&appid=A1&fprocinstid=PI5",
				content.getString("url"));
	}

	@Test
	public void warningWithAUrlIsPushedAsThatLink() throws Exception {
		// With a url header, a type 3 warning is pushed as a LINK carrying that URL unchanged.
		WFNoticeHandler.onMessage(headers(notice("3", "u1", "预警", "库存不足"), "url", "http://warn.test/w?id=1", "ProcessInstId", "PI6",
				"assignid", "AS6"));
		assertEquals("LINK", received("u1").getString("type"));
		assertEquals("http://warn.test/w?id=1", pushedAndRecorded("u1", "|AS6|u1|PI6|0").getString("url"));
	}

	@Test
	public void checkShouldHandleWantsHostAndNoOtherAppUnlessMultiApp() throws Exception {
		// Only the receiver pushed while a MultiApp URL is configured gets a push, and it goes to
		// that app's path rather than /xt.
		settings("pubacct.E1.WFMessage.host=", "item.MultiApp.url=$platform/multi");
		WFNoticeHandler.onMessage(notice("1", "u1", "A", "B"));
		assertEquals("/multi", received("u1").getString("path"));
		settings("pubacct.E1.WFMessage.host=");
		WFNoticeHandler.onMessage(notice("1", "u2", "A", "B"));
		settings("item.OtherApp.url=$platform/other");
		WFNoticeHandler.onMessage(notice("1", "u3", "A", "B"));
		// Neither the notice after the MultiApp setting was dropped nor the one after OtherApp was
		// added reaches its receiver.
		assertEquals(0, count("u2") + count("u3"));
	}

	@Test
	public void mobileAndEmailCopiesAreSkippedUnlessSuspended() throws Exception {
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "A", "B"), "isSendMobile", "true"));
		WFNoticeHandler.onMessage(headers(notice("1", "u2", "A", "B"), "isSendEmail", "true"));
		// isParamSuspend lets a notice marked as a mobile copy through; without it, the mobile and
		// email copies above are dropped.
		WFNoticeHandler.onMessage(headers(notice("1", "u3", "A", "B"), "isSendMobile", "true", "isParamSuspend", "true"));
		assertEquals(0, count("u1") + count("u2"));
		assertEquals(1, count("u3"));
	}

	@Test
	public void businessTypesAreFilteredBySettings() throws Exception {
		// Type 5 (SYSTEM) is not sent by default; listing it in needSendMessageType lets the next
		// one through.
		WFNoticeHandler.onMessage(notice("5", "u1", "A", "B"));
		settings("pubacct.E1.WFMessage.needSendMessageType=4,5");
		WFNoticeHandler.onMessage(notice("5", "u2", "A", "B"));
		// notSendMessageType=1 blocks the type 1 notice, while the type 2 notice after it is still
		// expected to arrive.
		settings("pubacct.E1.WFMessage.notSendMessageType=1");
		WFNoticeHandler.onMessage(notice("1", "u3", "A", "B"));
		WFNoticeHandler.onMessage(notice("2", "u4", "A", "B"));
		assertEquals(0, count("u1") + count("u3"));
		assertEquals(2, count("u2") + count("u4"));
	}

	@Test
	public void receiversAreSplitAndAnUnknownUserIsSkipped() throws Exception {
		// Receivers are split on semicolons, and the empty entries produce no push.
		WFNoticeHandler.onMessage(notice("1", "r1;;r2;", "A", "B"));
		// The receiver list includes ghost, which the test expects to be skipped as an unknown
		// user while r3 still gets one push.
		WFNoticeHandler.onMessage(headers(notice("1", "r3", "A", "B"), "receiver", "ghost;r3"));
		assertEquals("r1", received("r1").getJSONObject("content").getString("receiver"));
		assertEquals(1, count("r2"));
		assertEquals(0, count("ghost"));
		assertEquals(1, count("r3"));
	}

	@Test
	public void eachReceiversCopyKeepsAssignmentBusinessTypeAndSender() throws Exception {
		WFNoticeHandler.onMessage(headers(notice("1", "r1;r2", "A", "B"), "assignid", "AS9", "ProcessInstId", "PI9"));
		// One row per receiver, in receiver order, each with that receiver's own msgId and id in
		// the suffix.
		assertEquals(Arrays.asList(received("r1").getString("msgId") + "|AS9|r1|PI9|0", received("r2").getString("msgId") + "|AS9|r2|PI9|0"),
				rows());
		Message feedback = headers(notice("1", "r3;r4", "传阅反馈：采购单", "传阅反馈[采购单]很好"), "sourceIDs", "AS6|PI6|BILL6");
		// A locale header is stored as its name followed by the locale, so this sets the sender
		// the feedback text is built from.
		feedback.setLocaleStringHeader("sender", "王五", L2);
		WFNoticeHandler.onMessage(feedback);
		assertEquals("王五的传阅反馈\n传阅反馈：采购单\n传阅反馈意见：很好", content("r4").getString("text"));
		settings("xtinfo.apiVersion=flowcenter");
		WFNoticeHandler.onMessage(notice("3", "r5;r6", "预警", "超期"));
		// Under the flowcenter API version, a type 3 warning's content is tagged alarm.
		assertEquals("alarm", content("r6").getString("tagId"));
	}

	@Test
	public void processNoticeNeedsABillAndNoticeOpenBill() throws Exception {
		// The sourceIDs have an empty bill segment, so unlike the test above with BILL5 the notice
		// is not linked and stays TEXT.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "A", "B"), "ProcessInstId", "PI7", "initiatorId", "I7", "sourceIDs", "AS7|PI7|"));
		// With noticeOpenBill off, even a notice with a bill segment stays TEXT.
		settings("pubacct.E1.WFMessage.noticeOpenBill=false");
		WFNoticeHandler.onMessage(headers(notice("1", "u2", "A", "B"), "ProcessInstId", "PI7", "initiatorId", "I7", "sourceIDs", "AS7|PI7|B7"));
		assertEquals("TEXT", received("u1").getString("type"));
		assertEquals("TEXT", received("u2").getString("type"));
	}

	@Test
	public void pushesWithoutIdsOrThatFailAreNotRecorded() throws Exception {
		// Empty ids still push (one message for u1), but nothing is recorded.
		WFNoticeHandler.onMessage(headers(notice("1", "u1", "A", "B"), "ProcessInstId", "", "assignid", ""));
		assertEquals(1, count("u1"));
		// Points the push at an address the test expects to fail, so u2's notice records no row
		// either.
		settings("item.XT.url=http://localhost:1/xt");
		WFNoticeHandler.onMessage(headers(notice("1", "u2", "A", "B"), "ProcessInstId", "PI8", "assignid", "AS8"));
		assertEquals(Collections.emptyList(), rows());
	}

	@Test
	public void textPatternListsDecideWhetherANoticeIsSent() throws Exception {
		// In the default mode the listed patterns exclude a notice: the title containing 机密 is
		// dropped before any row is written.
		settings("pubacct.E1.WFMessage.scope.text.pattern.list=机密;内部");
		WFNoticeHandler.onMessage(notice("1", "u1", "机密文件", "请阅"));
		assertEquals(0, count("u1"));
		assertEquals(Collections.emptyList(), rows());
		WFNoticeHandler.onMessage(notice("1", "u2", "公开文件", "请阅"));
		// Mode 0 flips the list into an include list, so only the title containing 审批 is sent.
		settings("pubacct.E1.WFMessage.scope.text.pattern.mode=0", "pubacct.E1.WFMessage.scope.text.pattern.list=审批");
		WFNoticeHandler.onMessage(notice("1", "u3", "待审批", "请阅"));
		WFNoticeHandler.onMessage(notice("1", "u4", "公告", "请阅"));
		assertEquals(2, count("u2") + count("u3"));
		assertEquals(0, count("u4"));
	}
}
