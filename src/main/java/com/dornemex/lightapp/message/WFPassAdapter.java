/*
 * Turns a workflow "pass" message into the link content map, recipient list and message model that
 * IMessageAdapter callers read. The constructor builds a Context from the message's solution and
 * databaseCenter headers, then picks the model; that step needs the Context and may write an
 * initiatorId header. getContent splits the sourceIDs header into instance, bill, person and pass
 * ids and may look up a stored route URL through the workflow enactment service and table
 * T_WFR_MBOS_WORKFLOW. It then merges the link fields with the text built by parseContent. Header
 * text is read under the L2 locale, and both parsers branch on whether titlel2 carries the "传阅反馈"
 * feedback marker.
 */
package com.dornemex.lightapp.message;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectUuidPK;
import com.dornemex.bos.service.message.Message;
import com.dornemex.bos.service.message.agent.MessageFactory;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.service.ormrpc.EnactmentServiceFactory;
import com.dornemex.bos.workflow.service.ormrpc.IEnactmentService;
import com.dornemex.eas.util.app.DbUtil;
import com.dornemex.jdbc.rowset.IRowSet;
import com.dornemex.lightapp.pa.MessageModelEnum;
import com.dornemex.lightapp.pa.MessageTypeEnum;
import com.dornemex.lightapp.pa.api.IMessageAdapter;
import com.dornemex.lightapp.xt.XTServiceConfig;
import com.dornemex.util.LocaleUtils;
import com.dornemex.util.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class WFPassAdapter implements IMessageAdapter {
	private static Logger logger = Logger.getLogger(WFPassAdapter.class);
	private Message message = null;
	private Context ctx = null;
	private MessageModelEnum messageModel = null;
	/**
	 * Content maps keyed by eid; getContent returns an entry here as-is when one exists for the
	 * current eid.
	 */
	private Map<String, Map<String, Object>> eidContentMap = null;

    /**
     * 是否需要发送至XT
     */
    public boolean isNeedSendXT(){
        // Always true, so every message from this adapter is routed to XT.
        return true;
    }

	public WFPassAdapter(Message message) {
		logger.debug("WFPassAdapter init");
		this.message = message;
		// ctx must exist before initMessageModel runs, because that method queries the workflow
		// service and database through it.
		ctx = createContext(message.getStringHeader("solution"), message
				.getStringHeader("databaseCenter"));

		// 根据发起人是否为映射用户决定消息模型
		initMessageModel();
	}

	@Override
	public MessageTypeEnum getType() {
		// ‘工作流’消息推送类型为‘链接’
		return MessageTypeEnum.LINK;
	}

	public MessageModelEnum getModel() {
		return messageModel;
	}

	public Map<String,Object> getContent() {
		// 根据eid返回不同的消息实体
		this.eidContentMap = (this.eidContentMap == null ? (new HashMap<String, Map<String, Object>>())
				: this.eidContentMap);
		// The eid comes from the Context's AIS, which is the databaseCenter header, mapped through
		// XTServiceConfig.
		String dbCode = ctx.getAIS();
		XTServiceConfig instance = XTServiceConfig.getInstance();
		String eid = instance.getEidByDbCode(dbCode);
		if (this.eidContentMap.get(eid) != null) {
			return this.eidContentMap.get(eid);
		}
		Map<String,Object> contents = new HashMap<String,Object>();
		Map<String,Object> parseContent = parseContent();
		contents.putAll(parseContent);
		String sourceIDs = message.getStringHeader("sourceIDs");
  		// Two sourceIDs layouts are handled. "PASS::A:B:C:D:E:F:G" splits on ":" into seven parts,
  		// so fproinstid is A. "X|P|Q" has no ":", so sourcdids has one part and sourcdidsnew has
  		// three, and fproinstid is P.
  		String[] sourcdids = sourceIDs.replace("PASS::", "").split(":");
  		String[] sourcdidsnew = sourceIDs.split("\\|");
  		String fproinstid = (sourcdids.length ==1 && sourcdidsnew.length>1)? sourcdidsnew[1] : sourcdids[0];
  		// host, appId and newEid come from the eid's WFMessage public-account settings, each
  		// defaulting to "" when unset.
  		String host = XTServiceConfig.getInstance().getPubAcctProperty(eid,"WFMessage","host","");
    	String appId = XTServiceConfig.getInstance().getPubAcctProperty(eid,"WFMessage","appId","");
    	String newEid = XTServiceConfig.getInstance().getPubAcctProperty(eid,"WFMessage","eid","");
    	String url = "";
    	// The sixth ":" segment is the assign id. With fewer segments, as in the "|" form, or the
    	// literal text "null", the assign id is empty.
    	String assignId = ((sourcdids.length < 6 || "null".equals(sourcdids[5])) ? "":sourcdids[5]);
    	String receiver = message.getStringHeader("receiver");  //接收人userid
    	String mbosurl = getMbosUrl(assignId,fproinstid,eid);
    	// If host already has a query string, the parameters are joined with "&"; otherwise the
    	// page path and "?" are appended first.
    	String urlPath = (host.indexOf("?")>-1) ?"&storeEid=21231&name=approveui.navui&":"/passAssignDetail.html?";
    	if(message.getStringHeader("titlel2").indexOf("传阅反馈")>-1){
    		// The feedback branch needs the "|" layout with at least three parts, and it takes the
    		// instance id from the second part.
    		String billID = sourcdidsnew[2];  //单据ID
    		fproinstid = sourcdidsnew[1];   //实例ID
    		String sender = message.getLocaleStringHeader("sender", new Locale("L2"));
    		String param = "eid=" + newEid+"&type=mysend&billID="+URLEncoder.encode(billID)+"&appid="+appId+"&fprocinstid="+fproinstid+"&personName="+URLEncoder.encode(StringUtils.isEmpty(sender) ? "" : sender)+"&personID="+receiver;
    		// A stored route URL takes precedence: its "page/loadPage" segment becomes
    		// "mbosw/getWorkflowUrl" and an "&" is added. Without one, the link is host plus
    		// urlPath.
    		url =  StringUtils.isEmpty(mbosurl) ? host + urlPath : mbosurl.replace("page/loadPage", "mbosw/getWorkflowUrl") + "&";
    		// With a route URL and a host such as "h?x=1&y=2", the host's tail from the first "&"
    		// ("&y=2") is carried over.
    		url += (!StringUtils.isEmpty(mbosurl) && host.contains("&")) ? host.substring(host.indexOf("&"), host.length()) : "";
    		url += param;
    	}else{
	    	// This branch reads colon segments 1, 2, 4 and 6, so sourceIDs must have at least
	    	// seven ":" parts here.
	    	String param = "eid=" + newEid+"&type=myreceive&appid="+appId+"&billID="+URLEncoder.encode(sourcdids[1])+"&assignID="+assignId+
	    			 "&fprocinstid="+fproinstid+"&personID="+sourcdids[2]+"&isAllowrepass="+sourcdids[4]+"&passId="+sourcdids[6];
	    	url =  StringUtils.isEmpty(mbosurl) ? host + urlPath : mbosurl.replace("page/loadPage", "mbosw/getWorkflowUrl") + "&";
	    	url += param;
    	}

		Locale locale = getConfigLocale(eid);
    	// The English title is chosen only when the configured locale's display name equals "l1",
    	// ignoring case.
    	String wxtitle = ("l1".equalsIgnoreCase(locale.getDisplayName())) ? "pass message":"您有传阅消息";
    	contents.put("url", url);
    	contents.put("wxtitle", wxtitle);
    	contents.put("assignId",assignId);
    	contents.put("procinstid",fproinstid);
    	contents.put("sendId",message.getStringHeader("initiatorId"));
    	contents.put("receiver", receiver);
    	// "0" marks the item as a pass notice rather than a to-do.
    	contents.put("todo", "0");// 0传阅
    	contents.put("appid", appId);

		//标识为流程中心的消息
    	if (MessageModelEnum.FLOWCENTERREAD.equals(messageModel)) {
			String text = (String)parseContent.get("text"); 
			// The first line of the text becomes the item title. For "Ann的传阅\nT\n传阅意见：ok",
			// itemtitle is "Ann的传阅" and text becomes "T\n传阅意见：ok".
			String itemtitle = text.replaceAll("\n[\\s\\S]*", "");
			contents.put("itemtitle", itemtitle);
			contents.put("text", text
					.replace(itemtitle + "\n", ""));
			contents.put("tagId", "notify"); //归类标识
			// This replaces the assignId stored above with a fresh UUID plus a fixed suffix, so
			// each call yields a different id.
			contents.put("assignId", UUID.randomUUID() + "LCZSITEM");
		}
		return contents;
	}

	/**
	 * Returns the stored route URL for the process instance, or null when none is found.
	 */
	private String getMbosUrl(String assignId,String fproinstId,String eid){
		 // 通过流程实例找到流程路由地址
		String procDefId = "";
		String actDefId = "";
		try {
			if(!StringUtils.isEmpty(fproinstId)){
				IEnactmentService actService = EnactmentServiceFactory.createEnactService(ctx);
				// The activity definition is taken from the second activity instance. With fewer
				// than two instances, actDefId stays empty and the method returns null.
				ActivityInstInfo[] actinsts = actService.getActInstMetaArrayByProcInstId(fproinstId);
				if(actinsts.length>1){
					ActivityInstInfo actinst = actinsts[1];
					procDefId = actinst.getProcDefId();
					actDefId = actinst.getActDefId();
				}
			} 
			if (StringUtils.isEmpty(actDefId)||StringUtils.isEmpty(actDefId))
				return null;
			List<Object> params = new ArrayList<Object>();
			// The URL must contain "eid=<eid>", and the activity and process definition filters
			// are added only when their ids are non-empty. The first matching row wins.
			StringBuffer sql = new StringBuffer("SELECT url FROM T_WFR_MBOS_WORKFLOW WHERE url like ?");
			params.add("%eid=" + eid + "%");
			if(!StringUtils.isEmpty(actDefId)) {
				sql.append(" and actDefId in (?)");
				params.add(actDefId);
			}
			if(!StringUtils.isEmpty(procDefId)) {
				sql.append(" and procdefid in (?)");
				params.add(procDefId);
			}
			IRowSet rowSet = DbUtil.executeQuery(ctx,sql.toString(), params.toArray());
			if(!rowSet.next()) return null;
			return rowSet.getString("url");
		} catch (Exception e) {
			logger.error(e);
			// Any service or query failure is logged and treated as "no route URL", so the caller
			// falls back to host.
			return null;
		}
	}

	/**
	 * 拼接消息文本
	 * @return
	 */
	private Map<String,Object> parseContent() {
	    Map<String,Object> contents = new HashMap<String,Object>();
		String msgContent = "";
		String opinion = "";
		String userName = "";
		String eid = XTServiceConfig.getInstance().getEidByDbCode(ctx.getAIS());
		getConfigLocale(eid);
		// Feedback text has the form "<sender>的传阅反馈\n<title>\n传阅反馈意见：<opinion>", and the opinion
		// is stripped of its header lines and line breaks.
		if(message.getStringHeader("titlel2").indexOf("传阅反馈")>-1){
			userName = message.getLocaleStringHeader("sender", new Locale("L2"));
			opinion = message.getLocaleStringHeader("body", new Locale("L2"));
			userName = (StringUtils.isEmpty(userName) ? "" : (userName +"的"));
			msgContent += (userName + "传阅反馈");
			msgContent += "\n" + message.getLocaleStringHeader("title", new Locale("L2"));//标题
			// When the sender is empty, the opinion is dropped entirely rather than cleaned.
			opinion = (StringUtils.isEmpty(userName) ? "" : opinion.replaceFirst("收到来自[\\s\\S]+的传阅反馈信息", ""));
			opinion = opinion.replaceFirst("传阅反馈\\[[\\s\\S]+\\]", "");
			opinion = opinion.replaceFirst("传阅反馈人：[\\s\\S]*", "").replaceAll("\n","").replaceAll("\r","");
			msgContent += "\n传阅反馈意见：" + opinion;
		}else{
				String body = message.getLocaleStringHeader("body", new Locale("L2"));// 内容
				if(body.matches("传阅\\[[\\s\\S]+/\\*以下是传阅意见[\\s\\S]+传阅人 :[\\s\\S]+\\*/")){
					opinion = body.replaceAll("[\\s\\S]+/\\*以下是传阅意见", "").replaceAll("传阅人 :[\\s\\S]+", "");
					userName = body.replaceAll("[\\s\\S]+传阅人 :", "").replaceAll("\\*/", "").replaceAll("\n","").replaceAll("\r","");
				}else if(body.matches("传阅\\[[\\s\\S]+传阅人:[\\s\\S]+传阅意见:[\\s\\S]+")){
					opinion = body.replaceAll("[\\s\\S]+传阅意见:", "").replaceAll("\"","&quot;");
					userName = body.replaceAll("[\\s\\S]+传阅人:", "").replaceAll("传阅意见:[\\s\\S]+","").replaceAll("\n","").replaceAll("\r","");
				} else{
						// Fallback when neither full pattern matches: split around the opinion
						// marker, or failing that around the 传阅人:/传阅意见: labels.
						String[] bodys = body.split("/*以下是传阅意见");
						if (bodys.length > 1) {
							opinion = bodys[1].replaceAll("\n", "");
							String[] opinions = opinion.split("传阅人 :");
							opinion = opinions[0];
							userName = (opinions.length > 1 ? opinions[1].replace("*/", "") : "");
						} else {
							// If a label is missing, the array index throws and is logged. Any
							// value already assigned stays, so userName may be set while opinion
							// stays "".
							try {
								String[] content = body.split("传阅人:");
								String[] passInfo = content[1].split("传阅意见:");
								userName = passInfo[0].replace("\n", "");
								opinion = passInfo[1];
							} catch(Exception e){
								logger.error("传阅信息拼接错误："+e.getMessage());
							}
						}
				}
			// Pass text has the form "<name>的传阅\n<title>\n传阅意见：<opinion>", and getContent's
			// flow-center block splits off its first line.
			msgContent += (userName + "的传阅");//发送人+发起传阅
			msgContent += "\n" + message.getLocaleStringHeader("title", new Locale("L2"));//标题
			msgContent += "\n传阅意见："+ opinion;//内容
		}
		contents.put("text", msgContent);  //文本
		logger.info("XT Message parseContext() body="+message.getLocaleStringHeader("body", new Locale("L2"))+",title="+message.getLocaleStringHeader("title", new Locale("L2")));
		return contents;
	}

	/**
	 * 获取消息接收人员
	 *
	 * @return
	 */
	@Override
	public List<String> getUsers() {
		List list = new ArrayList();
		try {
			String msgReceiver = message.getStringHeader("receiver");//接收者的userID
			// A missing receiver header gives an empty list instead of a null entry.
			if (msgReceiver != null) {
				list.add(msgReceiver);
				logger.info("XT Message getUsers() userID:"+msgReceiver);
			}
		} catch (Exception e) {
			logger.error("XT Message getUsers() get personID error!", e);
		}
		return list;
	}

	/**
	 * 获取消息更新时间
	 *
	 * @return
	 */
	public Date getUpdateTime() {
		// Each call returns the current time, not a time stored with the message.
		return new Date();
	}

	/**
	 * 处理缓存变量
	 */
	public void clearTemporary() {
		// do nothing
	}

	/**
	 * 创建Context
	 *
	 */
	private static Context createContext(String solution, String ais) {
		// The Context gets a new ObjectUuidPK plus the given solution and AIS, under the "l2"
		// locale.
		return new Context(
				new ObjectUuidPK(), solution, ais, new Locale("l2"));
	}

	/**
	 * 取本体配置的消息语言
	 * @param eid
	 * @return
	 */
	private Locale getConfigLocale(String eid) {
		String localeStr = XTServiceConfig.getInstance().getLocale(eid);
		// An empty configured locale falls back to "L2".
		localeStr = (StringUtils.isEmpty(localeStr) ? "L2" : localeStr);
		return LocaleUtils.getLocale(localeStr);
	}

	/**
	 * 发起人为映射用户时使用流程中心消息模型
	 */
	private void initMessageModel() {
		boolean ifInit = false;
    	String apiVersion = (String) XTServiceConfig.getInstance().getXTInfoProperties().get("apiVersion");
    	try{
    		// The check runs only when apiVersion is "flowcenter", ignoring case. Otherwise
    		// messageModel stays null.
    		if ("flowcenter".equalsIgnoreCase(apiVersion)) {
    			String sourceIDs = message.getStringHeader("sourceIDs");
    	  		String[] sourcdids = sourceIDs.replace("PASS::", "").split(":");
    	  		String[] sourcdidsnew = sourceIDs.split("\\|");
    	  		// The instance id is resolved from sourceIDs by the same rule that getContent
    	  		// uses.
    	  		String procinstid = (sourcdids.length ==1 && sourcdidsnew.length>1)? sourcdidsnew[1] : sourcdids[0];
    	  		IEnactmentService service = EnactmentServiceFactory.createEnactService(ctx);
    	  		String initiatorId = service.getProcessInstInfo(procinstid).getInitiatorId();
    	      	// Storing initiatorId as a header lets getContent later copy it into sendId.
    	      	message.setStringHeader("initiatorId", initiatorId);
    			String quarySql = "SELECT 1 FROM T_PM_EASXTUSERMAP WHERE FUSERID = ? OR FPERSONID = ? "; //查询发起人是否是映射用户
    	  		// One row matching the initiator as either user id or person id is enough to
    	  		// switch to the flow-center model.
    	  		IRowSet rowSet = DbUtil.executeQuery(ctx, quarySql, new Object[]{initiatorId,initiatorId});
    	  		if (rowSet.next()) {
    	  			ifInit = true;
    			}
			}
    	} catch (Exception e) {
			// Failures are logged and leave messageModel null, the same as a non-mapped initiator.
			logger.error("XT Message ifInitFlowCenterMoudle error!", e);
		}
    	
		if (ifInit) {
			messageModel = MessageModelEnum.FLOWCENTERREAD;
		}
	}
	

		public static void main(String[] args) {
			// Fills the title, body and sender headers under the L2 locale that the parsers read.
			// Nothing is parsed, sent or returned.
			Message newMessage = MessageFactory.newMessage();
			Locale locale = new Locale("L2");
			newMessage.setLocaleStringHeader("title", "aaa", locale);
			newMessage.setLocaleStringHeader("body", "bbb", locale);
			newMessage.setLocaleStringHeader("sender", "ccc", locale);
		}

}
