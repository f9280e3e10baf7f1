package com.dornemex.lightapp.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.define.ExtendedAttributeDef;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/** WFMessageHandler.sendMessageToXT pushes a to-do built by WFMessageAdapter. */
public class WFMessageHandlerTest extends MessageTestSupport {

	@Test
	public void todoIsPushedWithItsUrlTitleAndSender() throws Exception {
		// With the base settings the url is the host plus dealWithNotice.html with eid NE1,
		// assignId AS1 and appid A1. The expected sendName is the leading part of predetails, and
		// no row is recorded for a to-do.
		WFMessageHandler.sendMessageToXT(todo("u1", "张三提交的采购订单"), null);
		JSONObject message = received("u1");
		assertEquals("/xt", message.getString("path"));
		assertEquals("LINK", message.getString("type"));
		JSONObject content = message.getJSONObject("content");
		assertEquals("http://m.test/app/dealWithNotice.html?eid=NE1&assignId=AS1&appid=A1", content.getString("url"));
		assertEquals("张三提交的采购订单", content.getString("itemtitle"));
		assertEquals("张三", content.getString("sendName"));
		assertEquals("采购订单 PO-1", content.getString("text"));
		assertEquals("undo", content.getString("todoPriStatus"));
		assertEquals(Collections.emptyList(), rows());
	}

	@Test
	public void todoUrlOnAHostWithAQueryString() throws Exception {
		// Assignment AS1 names activity AD1 of PD1, so once the form row for AD1 and PD1 exists,
		// u2's url is built from that form. u1 is sent before the row is inserted.
		EnactmentServiceFactory.putAssignment(new AssignmentInfo("AS1", "PI1", "PD1", "AD1", new ActivityDef()));
		// On a host that already has a query, the url has no dealWithNotice.html and instead
		// carries storeEid and name after the host's own query.
		settings("pubacct.E1.WFMessage.host=http://m.test/page?x");
		WFMessageHandler.sendMessageToXT(todo("u1", "张三的采购订单"), null);
		mobileForm("http://mbos.test/page/loadPage?eid=E1&f=1", "AD1", "PD1");
		WFMessageHandler.sendMessageToXT(todo("u2", "张三的采购订单"), null);
		settings("pubacct.E1.WFMessage.host=http://m.test/page?x&lang=zh");
		// The lang=zh on the new host is appended at the end of u3's form-based url.
		WFMessageHandler.sendMessageToXT(todo("u3", "张三的采购订单"), null);
		assertEquals("http://m.test/page?x&storeEid=21231&name=approveui.navui&eid=NE1&assignId=AS1&appid=A1", content("u1").getString("url"));
		assertEquals("http://mbos.test/mbosw/getWorkflowUrl?eid=E1&f=1&eid=NE1&assignId=AS1&appid=A1&billID=BILL+1",
				content("u2").getString("url"));
		assertEquals("http://mbos.test/mbosw/getWorkflowUrl?eid=E1&f=1&eid=NE1&assignId=AS1&appid=A1&billID=BILL+1&lang=zh",
				content("u3").getString("url"));
	}

	@Test
	public void msgShowKeepsTheBillPartOfTheItemTitle() throws Exception {
		// With MsgShow=1 the item title keeps only the bill part of predetails. For a null
		// predetails it becomes a fixed title, which locale.E1=L1 switches to English.
		settings("pubacct.E1.WFMessage.MsgShow=1");
		WFMessageHandler.sendMessageToXT(todo("u1", "张三的采购订单"), null);
		WFMessageHandler.sendMessageToXT(todo("u2", null), null);
		settings("pubacct.E1.WFMessage.MsgShow=1", "locale.E1=L1");
		WFMessageHandler.sendMessageToXT(todo("u3", null), null);
		assertEquals("采购订单", content("u1").getString("itemtitle"));
		assertEquals("流程助手", content("u2").getString("itemtitle"));
		assertEquals("Process Assistant", content("u3").getString("itemtitle"));
	}

	@Test
	public void passUrlNeedsSignKeyBatchApprovalAndAViewForm() throws Exception {
		ActivityDef editForm = new ActivityDef();
		editForm.getActivityHeader().getExtendedAttributes().put("customUIStatus", new ExtendedAttributeDef("edit"));
		EnactmentServiceFactory.putAssignment(new AssignmentInfo("AS1", "PI1", "PD1", "AD1", new ActivityDef()));
		EnactmentServiceFactory.putAssignment(new AssignmentInfo("AS9", "PI1", "PD1", "AD9", editForm));
		WFMessageHandler.sendMessageToXT(headers(todo("u1", "张三的采购订单"), "bizfunction", "MultiApproveUIFunction"), null);
		// WXMsgType=card is sent to u2 alongside passUrl, but not to u3, which gets no passUrl.
		settings("pubacct.E1.WFMessage.signKey=K", "pubacct.E1.WFMessage.WXMsgType=card");
		WFMessageHandler.sendMessageToXT(headers(todo("u2", "张三的采购订单"), "bizfunction", "MultiApproveUIFunction"), null);
		WFMessageHandler.sendMessageToXT(todo("u3", "张三的采购订单"), null);
		WFMessageHandler.sendMessageToXT(headers(todo("u4", "张三的采购订单"), "bizfunction", "MultiApproveUIFunction", "assignid", "AS9"), null);
		settings("pubacct.E1.WFMessage.signKey=K", "pubacct.E1.WFMessage.host=http://m.test/app/page?x");
		WFMessageHandler.sendMessageToXT(headers(todo("u5", "张三的采购订单"), "bizfunction", "MultiApproveUIFunction"), null);
		assertFalse(content("u1").has("passUrl"));
		assertEquals("http://m.test/app/batchDealTodo.action", content("u2").getString("passUrl"));
		assertEquals("card", content("u2").getString("WXMsgType"));
		assertFalse(content("u3").has("passUrl") || content("u3").has("WXMsgType"));
		assertFalse(content("u4").has("passUrl"));
		assertEquals("http://m.test/app/auth/batchDealTodo?eid=E1", content("u5").getString("passUrl"));
	}
}
