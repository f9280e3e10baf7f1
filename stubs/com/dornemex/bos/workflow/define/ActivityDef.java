// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow.define;

public class ActivityDef {
	private final ActivityHeader activityHeader = new ActivityHeader();

	public ActivityHeader getActivityHeader() {
		return activityHeader;
	}
}
