// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow;

import com.dornemex.bos.workflow.define.ActivityDef;

/** A work item of one activity instance of one process instance. */
public class AssignmentInfo extends ActivityInstInfo {
	private final String id;
	private final String procInstId;
	private final ActivityDef activityDef;

	public AssignmentInfo(String id, String procInstId, String procDefId, String actDefId, ActivityDef activityDef) {
		super(procDefId, actDefId);
		this.id = id;
		this.procInstId = procInstId;
		this.activityDef = activityDef;
	}

	public String getId() {
		return id;
	}

	public String getProcInstId() {
		return procInstId;
	}

	public ActivityDef getActivityDef() {
		return activityDef;
	}
}
