// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow.message;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Fired by the workflow engine when an assignment is created. */
public class AssignmentCreationEvent {
	public String assignmentId;
	public boolean isSendCommon;
	public String solution;
	public String databaseCenter;
	public String receiver;
	public String initiatorId;
	public String functionName;
	public Map<Locale, String> initiatorName = new HashMap<Locale, String>();
	public String bizObjId;
	public Map<Locale, String> titles = new HashMap<Locale, String>();
	public Map<Locale, String> bodies = new HashMap<Locale, String>();
	public boolean isSupportProcessAssist;
}
