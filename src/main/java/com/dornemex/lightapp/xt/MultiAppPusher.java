package com.dornemex.lightapp.xt;

/**
 * Pushes to the address of the MultiApp item.
 */
public class MultiAppPusher extends YZJMessagePusher
{
	public MultiAppPusher(String version) {
		super("MultiApp", "MultiApp");
	}
}
