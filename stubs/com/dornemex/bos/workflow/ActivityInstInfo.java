// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow;

/** An activity instance: the process and activity definitions it runs. */
public class ActivityInstInfo {
	private final String procDefId;
	private final String actDefId;

	public ActivityInstInfo(String procDefId, String actDefId) {
		this.procDefId = procDefId;
		this.actDefId = actDefId;
	}

	public String getProcDefId() {
		return procDefId;
	}

	public String getActDefId() {
		return actDefId;
	}
}
