package com.dornemex.lightapp.wx;

import com.dornemex.lightapp.xt.YZJMessagePusher;

/**
 * Pushes to the WX platform, at the address of the WX item.
 */
public class WXMessagePusher extends YZJMessagePusher
{
	public WXMessagePusher(String version) {
		super("WX", "WX");
	}
}
