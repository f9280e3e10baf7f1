// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow.service.ormrpc;

import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;

import java.util.Map;

public interface IEnactmentService {
	String getBizObjIdByProcessInstanceId(String procInstId);

	AssignmentInfo getAssignmentById(String assignId);

	/** Holds the assignment's activity definition under "ACTIVITYDEF". */
	Map<String, Object> getActivityDefAndActivityInstInfo(String assignId);

	ActivityInstInfo[] getActInstMetaArrayByProcInstId(String procInstId);

	ProcessInstInfo getProcessInstInfo(String procInstId);

	ProcessInstInfo getProcessInstInfoByAssign(String assignId);
}
