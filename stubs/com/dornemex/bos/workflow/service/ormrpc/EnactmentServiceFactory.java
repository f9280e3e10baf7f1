// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow.service.ormrpc;

import com.dornemex.bos.Context;
import com.dornemex.bos.workflow.ActivityInstInfo;
import com.dornemex.bos.workflow.AssignmentInfo;
import com.dornemex.bos.workflow.ProcessInstInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The workflow engine's service, answering from the process instances and assignments put in. An
 * unknown assignment is null; a lookup through an unknown one throws.
 */
public class EnactmentServiceFactory {
	private static final Map<String, ProcessInstInfo> PROCESS_INSTS = new HashMap<String, ProcessInstInfo>();
	private static final Map<String, AssignmentInfo> ASSIGNMENTS = new HashMap<String, AssignmentInfo>();

	public static void putProcessInst(ProcessInstInfo info) {
		PROCESS_INSTS.put(info.getId(), info);
	}

	public static void putAssignment(AssignmentInfo info) {
		ASSIGNMENTS.put(info.getId(), info);
	}

	public static IEnactmentService createEnactService(Context ctx) {
		return new IEnactmentService() {
			public String getBizObjIdByProcessInstanceId(String procInstId) {
				return getProcessInstInfo(procInstId).getBizObjId();
			}

			public AssignmentInfo getAssignmentById(String assignId) {
				return ASSIGNMENTS.get(assignId);
			}

			public Map<String, Object> getActivityDefAndActivityInstInfo(String assignId) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("ACTIVITYDEF", getAssignmentById(assignId).getActivityDef());
				return map;
			}

			public ActivityInstInfo[] getActInstMetaArrayByProcInstId(String procInstId) {
				return getProcessInstInfo(procInstId).getActivityInsts();
			}

			public ProcessInstInfo getProcessInstInfo(String procInstId) {
				ProcessInstInfo info = PROCESS_INSTS.get(procInstId);
				if (info == null) {
					throw new IllegalArgumentException("no process instance " + procInstId);
				}
				return info;
			}

			public ProcessInstInfo getProcessInstInfoByAssign(String assignId) {
				return getProcessInstInfo(getAssignmentById(assignId).getProcInstId());
			}
		};
	}
}
