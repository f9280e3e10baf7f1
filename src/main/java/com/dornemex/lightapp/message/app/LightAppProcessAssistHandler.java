/*
 * Turns a workflow assignment-creation event into a localized text message and passes it to
 * WFMessageHandler for sending. processAssistHandle checks the event and builds a Context from it.
 * It resolves the bill's entity metadata from the bill ID and, when configured, checks
 * T_BILL_ASSIGN to skip bills hidden on mobile. It then fills per-locale headers and sends the
 * message; execute is an instance entry point to the same static flow.
 */
package com.dornemex.lightapp.message.app;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.metadata.MetaDataLoaderFactory;
import com.dornemex.bos.metadata.entity.EntityObjectInfo;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.jms.TextMessage;
import com.dornemex.bos.util.BOSObjectType;
import com.dornemex.bos.util.BOSUuid;
import com.dornemex.bos.workflow.message.AssignmentCreationEvent;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.lightapp.message.WFMessageHandler;
import com.dornemex.lightapp.xt.XTServiceConfig;
import com.dornemex.util.StringUtils;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 回传的审批协助信息消息处理 
 */
public class LightAppProcessAssistHandler {

	private static final Logger logger = Logger.getLogger(LightAppProcessAssistHandler.class);
	
	/**
	 * 处理审批协助消息
	 * @param ed
	 */
	public static void processAssistHandle(AssignmentCreationEvent ed) {
		// Returns without work for a null event, an empty assignment ID, or an event not flagged
		// isSendCommon.
		if (ed == null || StringUtils.isEmpty(ed.assignmentId) || !ed.isSendCommon) return;
		try {
            
            // The Context's AIS code is mapped to the eid that keys the public-account property
            // lookup below.
            Context ctx = getContext(ed.solution,ed.databaseCenter);
            String dbCode = ctx.getAIS();
            String eid = XTServiceConfig.getInstance().getEidByDbCode(dbCode);
			if (ed == null || StringUtils.isEmpty(ed.assignmentId) || !ed.isSendCommon) return;
			if (!checkIsSupportProcessAssist(ed)) return;
	        
			Message message = new TextMessage();
			message.setStringHeader("databaseCenter", ed.databaseCenter);
			message.setStringHeader("solution", ed.solution);
			message.setStringHeader("receiver", ed.receiver);
			message.setStringHeader("assignid", ed.assignmentId);
			message.setStringHeader("sendId", ed.initiatorId);
			message.setStringHeader("bizfunction", ed.functionName);
			Map name = ed.initiatorName;
			String billID = ed.bizObjId;
	    	
	    	BOSObjectType bostype = null;
	    	EntityObjectInfo entityinfo = null;
			/**
			 * 根据单据ID解析业务对象类型及实体元数据
			 */
	    	String pk = "";
	    	boolean sendMessage = true;
	    	// With a null bill ID, bostype and entityinfo stay null and pk stays empty, so the
	    	// mobile check is skipped and every locale gets an empty alias.
	    	if(billID != null){
	    		bostype  = BOSUuid.getBOSObjectType(billID,true);
	    		entityinfo = MetaDataLoaderFactory.getLocalMetaDataLoader(ctx).getEntity(bostype);
		    	pk = entityinfo.getFullName();
	    	}
	    	message.setStringHeader("billID", billID);
			/**
			 * 是否检查单据在移动端的显示设置
			 */
	    	String checkSend = XTServiceConfig.getInstance().getPubAcctProperty(eid,"WFMessage","checkSend","");
	    	// Only when checkSend is exactly "true"; any row with FISSHOWINMOBILE = 0 for this
	    	// metadata full name suppresses sending, and a failing query is swallowed so the
	    	// message is still sent.
	    	if("true".equals(checkSend) && !StringUtils.isEmpty(pk) ){
		    	try{
		    		String sql = "SELECT FISSHOWINMOBILE FROM T_BILL_ASSIGN WHERE FISSHOWINMOBILE =0 AND FMETADATAPK = ?";
		    		IRowSet countRowSet = DbUtil.executeQuery(ctx,sql,new Object[]{pk});
		    		if(countRowSet.size()>0){
		    			sendMessage = false;
		    		}
		    	}catch(Exception e){
		    	}
	    	}
	    	if(sendMessage){
				// Fills headers for locales L1, L2 and L3, reading the initiator name, title and
				// body from the event's maps by the same locale.
				for (int i = 1; i < 4; i++) {
					Locale locale = new Locale("L" + i);
					String initiatorName = (String) name.get(locale);
					String billAlias = "";
					if(entityinfo != null){
						billAlias = entityinfo.getAlias(locale);
						// An empty L1 alias falls back to the base entity name, and an empty L3
						// alias falls back to the L2 alias.
						billAlias = i == 1 && StringUtils.isEmpty(billAlias) ?
			    				 entityinfo.getBaseEntity().getName()
			    				:billAlias;
						billAlias = i == 3 && StringUtils.isEmpty(billAlias) ?
				    				 entityinfo.getAlias(new Locale("L2"))
				    				:billAlias;
					}
					// For example, initiator "Li" and alias "Expense" give "Li的Expense"; a missing
					// name leaves just the alias.
					String pre = (initiatorName == null ? "" : initiatorName + "的") + billAlias;
					message.setLocaleStringHeader("predetails", pre, locale);
					message.setLocaleStringHeader("title", (String) ed.titles.get(locale), locale);
					message.setLocaleStringHeader("body", (String) ed.bodies.get(locale), locale);
				}
				/**
				 * 该业务对象类型的单据不发送消息
				 */
				if(bostype != null && (bostype == null || "F4C22AF9".equals(bostype.toString()))){
					return;
				}
				WFMessageHandler.sendMessageToXT(message, ctx);
	    	}
		} catch (Exception e) {
			// Every exception in the flow is logged here and not rethrown, so callers never see a
			// send failure.
			logger.error("Send XT WorkFlow_Message Error:: ", e);
		}
	}
	
	/**
	 * 获取上下文Context
	 * @param currentSolutionName
	 * @param currentDatabaseCenter
	 * @return
	 */
	private static Context getContext(String currentSolutionName,String currentDatabaseCenter) {
		// Each call builds a fresh Context with a new ObjectUuidPK and locale "l2".
		return new Context(new ObjectUuidPK(),currentSolutionName,currentDatabaseCenter,new Locale("l2"));
	}
	
	/**
	 * 检测是否是支持审批协助
	 * @param ed
	 * @return
	 */
	private static boolean checkIsSupportProcessAssist(AssignmentCreationEvent ed) {
		// Defaults to true, so a failing field read leaves the event treated as supporting process
		// assist.
		boolean flag = true;
		try {
			flag = ed.isSupportProcessAssist;
		} catch (Throwable t) {
			logger.error("LightAppProcessAssistHandler no field isSupportProcessAssist !");
		}
		return flag;
	}
	
    public void execute(AssignmentCreationEvent ed)
    {
    	processAssistHandle(ed);
    }
	
}
