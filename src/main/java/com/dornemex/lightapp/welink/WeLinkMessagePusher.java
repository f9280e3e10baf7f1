package com.dornemex.lightapp.welink;

import com.dornemex.lightapp.xt.YZJMessagePusher;

/**
 * Pushes to the WeLink platform, at the address of the WeLink item.
 */
public class WeLinkMessagePusher extends YZJMessagePusher
{
	public WeLinkMessagePusher(String version) {
		super("WeLink", "WeLink");
	}
}
