// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.dao.ormapping;

import java.util.UUID;

/** A new random primary key. */
public class ObjectUuidPK {
	private final String key = UUID.randomUUID().toString();

	public String toString() {
		return key;
	}
}
