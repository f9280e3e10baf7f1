package com.dornemex.lightapp.kcclight;

import com.dornemex.lightapp.xt.YZJMessagePusher;

/**
 * Pushes to the KccLight platform, at the address of the KccAPI item.
 */
public class KccLightMessagePusher extends YZJMessagePusher
{
	/**
	 * Item KccAPI supplies the url, and "KccAPI" is also the reported push type.
	 */
	public KccLightMessagePusher(String version) {
		super("KccAPI", "KccAPI");
	}
}
