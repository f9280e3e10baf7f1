package com.dornemex.lightapp.pa;

/**
 * The flow-center item a message becomes: a notice, a to-do or a circulation to read.
 */
public enum MessageModelEnum
{
	/**
	 * Sent as the JSON "model". Circulations go out as FLOWCENTERREAD.
	 */
	FLOWCENTERNOTICE, FLOWCENTERTODO, FLOWCENTERREAD
}
