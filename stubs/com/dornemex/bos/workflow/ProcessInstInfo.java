// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow;

/** A process instance: who started it, for which bill, and its activity instances in order. */
public class ProcessInstInfo {
	private final String id;
	private final String initiatorId;
	private final String bizObjId;
	private final ActivityInstInfo[] activityInsts;

	public ProcessInstInfo(String id, String initiatorId, String bizObjId, ActivityInstInfo... activityInsts) {
		this.id = id;
		this.initiatorId = initiatorId;
		this.bizObjId = bizObjId;
		this.activityInsts = activityInsts;
	}

	public String getId() {
		return id;
	}

	public String getInitiatorId() {
		return initiatorId;
	}

	public String getBizObjId() {
		return bizObjId;
	}

	public ActivityInstInfo[] getActivityInsts() {
		return activityInsts;
	}
}
