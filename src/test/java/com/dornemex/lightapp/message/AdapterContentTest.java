/*
 * Tests the text, wxtitle and url that the notice adapters put into their content map, each
 * adapter built from a Message assembled with the MessageTestSupport helpers. ADAPTERS lists the
 * six constructors in a fixed order, and the tests pick adapters by position: subList(0, 5) covers
 * every adapter but WFPassAdapter, and subList(2, 4) covers WFCopyAdapter and
 * WFProcessinstAdapter. Each settings() call writes a new file and repoints lightapp.config at it,
 * so XTServiceConfig rereads it before the next adapter is built.
 */
package com.dornemex.lightapp.message;

import static org.junit.Assert.assertEquals;

import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.lightapp.pa.api.IMessageAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

/** What the notice adapters put into a message: text, title and url. */
public class AdapterContentTest extends MessageTestSupport {
	/**
	 * The order is fixed because titlesAreEnglishUnderLocaleL1 matches its two expected title
	 * lists to this list by index.
	 */
	private static final List<Function<Message, IMessageAdapter>> ADAPTERS = Arrays.<Function<Message, IMessageAdapter>>asList(
			WFNoticeAdapter::new, WFUrgentAdapter::new, WFCopyAdapter::new, WFProcessinstAdapter::new, WFLinkNoticeAdapter::new,
			WFPassAdapter::new);

	private static Message circulation(String title, String body) {
		// Starts from a type-1 notice to u1 and adds the ids the urls are built from. The space in
		// initiatorId "I 1" comes back as I+1 in the expected urls.
		return headers(notice("1", "u1", title, body), "sourceIDs", "PASS::PI3:BILL3:P3:x:1:AS3:PASS3", "ProcessInstId", "PI3",
				"initiatorId", "I 1", "assignid", "AS1", "sourceID", "AS1");
	}

	private static Object content(Function<Message, IMessageAdapter> adapter, Message message, String key) {
		return adapter.apply(message).getContent().get(key);
	}

	@Test
	public void titleAndBodyAreMergedIntoTheText() {
		// Each case is title, body and expected text: "A" and "B" join with a newline; a body that
		// already starts with the title ("A done") is used alone; an empty side drops out with no
		// newline.
		String[][] cases = { { "A", "B", "A\nB" }, { "A", "A done", "A done" }, { "", "B", "B" }, { "A", "", "A" } };
		// WFPassAdapter is left out here; its text is checked in
		// circulationBodiesGiveSenderAndOpinion.
		for (Function<Message, IMessageAdapter> adapter : ADAPTERS.subList(0, 5)) {
			for (String[] merge : cases) {
				assertEquals(Arrays.toString(merge), merge[2], content(adapter, circulation(merge[0], merge[1]), "text"));
			}
		}
	}

	@Test
	public void titlesAreEnglishUnderLocaleL1() throws Exception {
		List<String> chinese = Arrays.asList("消息通知", "您有催办消息", "抄送消息", "消息通知", "消息通知", "您有传阅消息");
		List<String> english = Arrays.asList("notice", "urgent task", "copy message", "notice", "notice", "pass message");
		for (int i = 0; i < ADAPTERS.size(); i++) {
			// A bare settings() call restores the base file, which has no locale.E1 key and gives
			// the first list. Adding locale.E1=L1 switches to the second list.
			settings();
			assertEquals(chinese.get(i), content(ADAPTERS.get(i), circulation("传阅", "传阅人:李四传阅意见:好"), "wxtitle"));
			settings("locale.E1=L1");
			assertEquals(english.get(i), content(ADAPTERS.get(i), circulation("传阅", "传阅人:李四传阅意见:好"), "wxtitle"));
		}
	}

	@Test
	public void urlsFromTheMobileFormOrAHostWithAQueryString() throws Exception {
		// The host already carries a query, so the expected urls append their parameters with "&".
		// The host's lang=zh also shows up in the form-based url.
		settings("pubacct.E1.WFMessage.host=http://m.test/app?s=1&lang=zh");
		EnactmentServiceFactory.putProcessInst(new ProcessInstInfo("PI1", "I1", "BILL 1"));
		EnactmentServiceFactory.putProcessInst(new ProcessInstInfo("PI3", "I1", "BILL3", new ActivityInstInfo("PD0", "AD0"),
				new ActivityInstInfo("PD3", "AD3")));
		// Form rows are matched by activity and process definition. withForm names AD1 and PD1 and
		// matches the first row; withoutForm names PD9, matches no row and falls back to the host.
		mobileForm("http://mbos.test/page/loadPage?eid=E1&f=1", "AD1", "PD1");
		mobileForm("http://mbos.test/page/loadPage?eid=E1&f=3", "AD3", "PD3");
		Message withForm = headers(circulation("A", "B"), "ProcessInstId", "PI1", "ProcessDefId", "PD1", "activityDefId", "AD1");
		Message withoutForm = headers(circulation("A", "B"), "ProcessInstId", "PI1", "ProcessDefId", "PD9", "activityDefId", "AD1");
		String params = "&storeEid=21231&name=approveui.navui&viewtype=message&eid=NE1&type=message&fpersonuserid=I+1&appid=A1"
				+ "&fprocinstid=PI1&actDefId=AD1";
		for (Function<Message, IMessageAdapter> adapter : ADAPTERS.subList(2, 4)) {
			// The form url's page/loadPage becomes mbosw/getWorkflowUrl, and PI1's business object
			// "BILL 1" is appended as billID=BILL+1.
			assertEquals("http://mbos.test/mbosw/getWorkflowUrl?eid=E1&f=1&billID=BILL+1&lang=zh" + params, content(adapter, withForm, "url"));
			assertEquals("http://m.test/app?s=1&lang=zh" + params, content(adapter, withoutForm, "url"));
		}
		// The urgent adapter keeps to the host and takes assignId from the AS1 header. Its
		// expected url has no fpersonuserid or actDefId.
		assertEquals("http://m.test/app?s=1&lang=zh&storeEid=21231&name=approveui.navui&viewtype=message&eid=NE1&type=message&appid=A1"
				+ "&assignId=AS1&fprocinstid=PI3", content(WFUrgentAdapter::new, circulation("A", "B"), "url"));
		// The colon fields of sourceIDs supply fprocinstid PI3, billID BILL3, personID P3,
		// isAllowrepass 1, assignID AS3 and passId PASS3. PI3's last activity, AD3 of PD3, matches
		// the f=3 form row.
		assertEquals("http://mbos.test/mbosw/getWorkflowUrl?eid=E1&f=3&eid=NE1&type=myreceive&appid=A1&billID=BILL3&assignID=AS3"
				+ "&fprocinstid=PI3&personID=P3&isAllowrepass=1&passId=PASS3", content(WFPassAdapter::new, circulation("传阅", "B"), "url"));
		settings("pubacct.E1.WFMessage.host=http://m.test/app?s=1");
		// The sourceIDs now name PI2, for which no process instance is put, so the url falls back
		// to a host that has no lang parameter.
		assertEquals("http://m.test/app?s=1&storeEid=21231&name=approveui.navui&eid=NE1&type=myreceive&appid=A1&billID=BILL3&assignID=AS3"
				+ "&fprocinstid=PI2&personID=P3&isAllowrepass=1&passId=PASS3",
				content(WFPassAdapter::new, headers(circulation("传阅", "B"), "sourceIDs", "PASS::PI2:BILL3:P3:x:1:AS3:PASS3"), "url"));
	}

	@Test
	public void circulationBodiesGiveSenderAndOpinion() {
		String[][] cases = { { "传阅[采购单]/*以下是传阅意见 同意 传阅人 :王五*/", "王五", " 同意 " }, { "传阅[采购单]传阅人:李四传阅意见:请阅", "李四", "请阅" },
				{ "说明/*以下是传阅意见请阅传阅人 :赵六*/", "赵六", "请阅" }, { "传阅人:孙七\n传阅意见:好", "孙七", "好" }, { "无格式", "", "" },
				{ "说明/*以下是传阅意见请阅*/", "", "请阅*/" } };
		for (String[] body : cases) {
			assertEquals(body[1] + "的传阅\n传阅：采购单\n传阅意见：" + body[2], content(WFPassAdapter::new, circulation("传阅：采购单", body[0]), "text"));
		}
	}

	@Test
	public void circulationFeedbackLinksTheSentPass() {
		// Pipe-separated sourceIDs give the mysend url its billID BILL6 and fprocinstid PI6.
		Message feedback = headers(circulation("传阅反馈：采购单", "收到来自王五的传阅反馈信息传阅反馈[采购单]很好传阅反馈人：王五"),
				"sourceIDs", "AS6|PI6|BILL6");
		feedback.setLocaleStringHeader("sender", "王五", L2);
		IMessageAdapter adapter = new WFPassAdapter(feedback);
		assertEquals("王五的传阅反馈\n传阅反馈：采购单\n传阅反馈意见：很好", adapter.getContent().get("text"));
		assertEquals("http://m.test/app/passAssignDetail.html?eid=NE1&type=mysend&billID=BILL6&appid=A1&fprocinstid=PI6"
				+ "&personName=%E7%8E%8B%E4%BA%94&personID=u1", adapter.getContent().get("url"));
		// Clearing the sender drops the name from the text's first line and leaves the opinion
		// empty.
		feedback.setLocaleStringHeader("sender", null, L2);
		assertEquals("传阅反馈\n传阅反馈：采购单\n传阅反馈意见：", new WFPassAdapter(feedback).getContent().get("text"));
	}
}
