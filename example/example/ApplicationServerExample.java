// Plays the application server that loads this module: it starts the stub platform server, puts
// into the server's stand-ins what it would hold, fires a workflow notice read from a file and an
// assignment event, and prints what the platform received and what the module recorded.
package example;

import com.dornemex.bos.metadata.MetaDataLoaderFactory;
import com.dornemex.bos.metadata.entity.EntityObjectInfo;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.agent.MessageFactory;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;
import com.dornemex.bos.workflow.define.ActivityDef;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.eas.base.permission.UserFactory;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.lightapp.message.WFNoticeHandler;
import com.dornemex.lightapp.message.app.LightAppProcessAssistHandler;
import com.dornemex.lightapp.xt.XTServiceConfig;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import platform.PlatformStubServer;

/**
 * Every id is literal and chosen to line up with the records the handlers look up, so the order
 * below matters: the notice is handled first, then the records for the assignment are put in
 * place, and only then is the event executed.
 */
public class ApplicationServerExample {
	/** args[0]: a properties file of the notice's headers (locale headers as name+locale, e.g. titlel2). */
	public static void main(String[] args) throws Exception {
		// The platform server listens at the url of the XT settings item. getConfigurationItem
		// answers null when the settings hold no item.XT key, so without that key this call throws
		// before anything starts.
		PlatformStubServer platform = new PlatformStubServer(
				XTServiceConfig.getInstance().getConfigurationItem("XT").getProperty("url"));
		// The finally block stops the platform server however the run ends, including a missing
		// args[0], which is read inside the try.
		try {
			Properties headers = new Properties();
			// Reading through a UTF-8 reader keeps non-Latin header values intact; Properties.load
			// on a bare InputStream would decode them as ISO 8859-1.
			InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), "UTF-8");
			try {
				headers.load(in);
			} finally {
				in.close();
			}
			Message notice = MessageFactory.newMessage();
			// Each property becomes a plain string header under its own name, so a key such as
			// titlel2 is set as written and is not split into a name and a locale.
			for (String name : headers.stringPropertyNames()) {
				notice.setStringHeader(name, headers.getProperty(name));
			}
			// With no receiver key the default "" splits into one empty name, which is still added
			// as a user and has its inbox checked.
			String[] receivers = headers.getProperty("receiver", "").split(";");
			for (String receiver : receivers) {
				UserFactory.addUser(receiver);
			}
			WFNoticeHandler.onMessage(notice);
			boolean pushed = false;
			for (String receiver : receivers) {
				// pushed turns true as soon as any receiver's inbox holds a message, and the
				// short-circuit skips the rest of the lookups.
				pushed = pushed || !platform.inbox(receiver).isEmpty();
			}
			System.out.println(pushed ? "The notice was pushed." : "The notice was not pushed.");

			// The assignment an approver gets on the notice's process, for a bill of type 7BA1E5C2.
			String billId = "BILL0001AAAAAAAA7BA1E5C2";
			// The ids chain together: assignment ASSIGN0002 names process PROC0001, whose business
			// object is billId, and the event below carries the same assignment id and bizObjId.
			EnactmentServiceFactory.putProcessInst(new ProcessInstInfo("PROC0001", "initiator01", billId,
					new ActivityInstInfo("PROCDEF01", "ACTDEF01")));
			EnactmentServiceFactory.putAssignment(new AssignmentInfo("ASSIGN0002", "PROC0001", "PROCDEF01", "ACTDEF02", new ActivityDef()));
			EntityObjectInfo bill = new EntityObjectInfo("com.dornemex.demo.PurchaseOrder", "PurchaseOrder",
					new EntityObjectInfo("com.dornemex.demo.Bill", "Bill", null));
			// The alias uses locale L2, the same locale the event's initiator name, title and body
			// use.
			bill.setAlias(new Locale("L2"), "采购订单");
			// The metadata key is the same as the last eight characters of billId.
			MetaDataLoaderFactory.getLocalMetaDataLoader(null).putEntity("7BA1E5C2", bill);
			UserFactory.addUser("approver01");
			AssignmentCreationEvent event = new AssignmentCreationEvent();
			event.assignmentId = "ASSIGN0002";
			event.isSendCommon = true;
			event.isSupportProcessAssist = true;
			event.solution = headers.getProperty("solution");
			event.databaseCenter = headers.getProperty("databaseCenter");
			event.receiver = "approver01";
			event.initiatorId = "initiator01";
			event.functionName = "ApproveUIFunction";
			event.bizObjId = billId;
			event.initiatorName.put(new Locale("L2"), "张三");
			event.titles.put(new Locale("L2"), "请审批采购订单 PO-0001");
			event.bodies.put(new Locale("L2"), "张三提交了采购订单 PO-0001，金额 12,000.00");
			new LightAppProcessAssistHandler().execute(event);
			// Only approver01's inbox is checked, since the event names that one receiver.
			System.out.println(platform.inbox("approver01").isEmpty() ? "The to-do was not pushed." : "The to-do was pushed.");

			System.out.println("t_assign_xtmsg (msgid, fassignid, fuserid, procinstid, pushtype):");
			// Without an ORDER BY, the rows print in whatever order the database returns them.
			IRowSet rows = DbUtil.executeQuery(null, "SELECT msgid, fassignid, fuserid, procinstid, pushtype FROM t_assign_xtmsg", new Object[0]);
			while (rows.next()) {
				System.out.println("  " + rows.getString("msgid") + ", " + rows.getString("fassignid") + ", " + rows.getString("fuserid")
						+ ", " + rows.getString("procinstid") + ", " + rows.getString("pushtype"));
			}
		} finally {
			platform.stop();
		}
	}
}
