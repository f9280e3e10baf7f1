package com.dornemex.lightapp.xt;

/**
 * Pushes to the XT platform, handed the public account.
 */
public class YZJMessageTokenPusher extends YZJMessagePusher
{
	/**
	 * Passes the account to the XT constructor, so it delivers exactly as YZJMessagePusher does.
	 */
	public YZJMessageTokenPusher(String account) {
		super(account);
	}
}
