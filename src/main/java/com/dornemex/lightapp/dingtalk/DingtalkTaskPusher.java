package com.dornemex.lightapp.dingtalk;

/**
 * Pushes to DingTalk under its API type 3.
 */
public class DingtalkTaskPusher extends DingtalkMessagePusher
{
	/**
	 * The factory picks this when the DingTalk item's apiType is 3.
	 */
	public DingtalkTaskPusher(String version) {
		super(version);
	}
}
