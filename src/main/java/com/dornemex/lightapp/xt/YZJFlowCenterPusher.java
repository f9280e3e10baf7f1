package com.dornemex.lightapp.xt;

/**
 * Pushes to the XT platform's flow center; reports the push type "flowCenter".
 */
public class YZJFlowCenterPusher extends YZJMessagePusher
{
	public YZJFlowCenterPusher(String version) {
		// Posts to the XT item's url but reports push type "flowCenter".
		super("XT", "flowCenter");
	}
}
