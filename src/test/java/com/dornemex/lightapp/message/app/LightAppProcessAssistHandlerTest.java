/*
 * Tests LightAppProcessAssistHandler.execute with assignment creation events built by event().
 * putBillEntities registers the bill entity under the type codes taken from the bill ids, so the
 * handler can name the bill. The tests check the to-do content, each reason an event is dropped,
 * the per-bill mobile setting when checkSend is on, and how the item title falls back across
 * locales.
 */
package com.dornemex.lightapp.message.app;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.metadata.MetaDataLoaderFactory;
import com.dornemex.bos.metadata.entity.EntityObjectInfo;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.lightapp.message.MessageTestSupport;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** LightAppProcessAssistHandler.execute turns an assignment event into a to-do. */
public class LightAppProcessAssistHandlerTest extends MessageTestSupport {
	/**
	 * BOSUuid takes an id's last eight characters as its type code, so this bill resolves to the
	 * entity registered under 7BA1E5C2.
	 */
	private static final String BILL = "BILL0001XXXXXXXX7BA1E5C2";

	@Before
	public void putBillEntities() {
		// The order has an alias in one locale only and a base entity named Bill; the locale tests
		// at the end rely on both.
		EntityObjectInfo order = new EntityObjectInfo("com.test.PurchaseOrder", "PurchaseOrder", new EntityObjectInfo("com.test.Bill", "Bill", null));
		order.setAlias(L2, "采购订单");
		MetaDataLoaderFactory.getLocalMetaDataLoader(null).putEntity("7BA1E5C2", order);
		// The same entity is also registered under the excluded type code, so the metadata lookup
		// succeeds for that bill too and only its type code sets it apart.
		MetaDataLoaderFactory.getLocalMetaDataLoader(null).putEntity("F4C22AF9", order);
	}

	/**
	 * Builds an event that passes every check (assignment id set, common send and process assist
	 * on), and registers the receiver as a user so the lookup for that receiver succeeds.
	 */
	private static AssignmentCreationEvent event(String receiver) {
		AssignmentCreationEvent event = new AssignmentCreationEvent();
		event.assignmentId = "AS1";
		event.isSendCommon = true;
		event.isSupportProcessAssist = true;
		event.solution = "eas";
		event.databaseCenter = "dc";
		event.receiver = receiver;
		event.initiatorId = "I1";
		event.functionName = "ApproveUIFunction";
		event.bizObjId = BILL;
		event.initiatorName.put(L1, "Zhang");
		event.initiatorName.put(L2, "张三");
		event.titles.put(L2, "请审批");
		event.bodies.put(L2, "采购订单 PO-1");
		UserFactory.addUser(receiver);
		return event;
	}

	@Test
	public void assignmentEventSendsTheTodo() throws Exception {
		new LightAppProcessAssistHandler().execute(event("u1"));
		JSONObject content = content("u1");
		// The item title joins the initiator's name in the message locale with the bill entity's
		// alias.
		assertEquals("张三的采购订单", content.getString("itemtitle"));
		assertEquals("http://m.test/app/dealWithNotice.html?eid=NE1&assignId=AS1&appid=A1", content.getString("url"));
		assertEquals(BILL, content.getString("billID"));
		assertEquals("I1", content.getString("sendId"));
		assertEquals("采购订单 PO-1", content.getString("text"));
	}

	@Test
	public void eventsThatAreNotSent() throws Exception {
		LightAppProcessAssistHandler handler = new LightAppProcessAssistHandler();
		// None of these reach a receiver: a null event, an empty assignment id, common send off,
		// process assist off, and a bill of the excluded type.
		handler.execute(null);
		AssignmentCreationEvent noAssignment = event("u1");
		noAssignment.assignmentId = "";
		handler.execute(noAssignment);
		AssignmentCreationEvent notCommon = event("u2");
		notCommon.isSendCommon = false;
		handler.execute(notCommon);
		AssignmentCreationEvent noAssist = event("u3");
		noAssist.isSupportProcessAssist = false;
		handler.execute(noAssist);
		AssignmentCreationEvent excludedType = event("u4");
		excludedType.bizObjId = "BILL0002XXXXXXXXF4C22AF9";
		handler.execute(excludedType);
		assertEquals(0, count("u1") + count("u2") + count("u3") + count("u4"));
	}

	@Test
	public void checkSendHonoursTheBillsMobileSetting() throws Exception {
		// Marks the order's full name as hidden on mobile. This only matters once checkSend is on,
		// so u1 is still sent and u2 is not.
		DbUtil.execute(null, "INSERT INTO T_BILL_ASSIGN (FISSHOWINMOBILE, FMETADATAPK) VALUES (0, ?)", new Object[] { "com.test.PurchaseOrder" });
		new LightAppProcessAssistHandler().execute(event("u1"));
		settings("pubacct.E1.WFMessage.checkSend=true");
		new LightAppProcessAssistHandler().execute(event("u2"));
		assertEquals(1, count("u1"));
		assertEquals(0, count("u2"));
	}

	@Test
	public void aliasFallbacksAndTheInitiatorPrefix() throws Exception {
		settings("locale.E1=L1");
		new LightAppProcessAssistHandler().execute(event("u1"));
		settings("locale.E1=L3");
		new LightAppProcessAssistHandler().execute(event("u2"));
		// Under the first locale setting, the title uses the initiator's name in that locale and
		// the base entity's name, since the order has no alias there.
		assertEquals("Zhang的Bill", content("u1").getString("itemtitle"));
		// Under the other locale setting, the title loses the initiator prefix and shows the alias
		// set in putBillEntities.
		assertEquals("采购订单", content("u2").getString("itemtitle"));
	}
}
