// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.dao.ormapping;

/** A primary key given as a string. */
public class ObjectStringPK {
	private final String key;

	public ObjectStringPK(String key) {
		this.key = key;
	}

	public String toString() {
		return key;
	}
}
