package com.dornemex.lightapp.dingtalk;

/**
 * Pushes to DingTalk under its API type 2.
 */
public class DingtalkNoticeMessagePusher extends DingtalkMessagePusher
{
	/**
	 * Delivers exactly as DingtalkMessagePusher: same item, same push type.
	 */
	public DingtalkNoticeMessagePusher(String version) {
		super(version);
	}
}
