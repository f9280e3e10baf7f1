// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.util;

/** An object id. Its object type code is its last eight characters. */
public class BOSUuid {
	private final String id;

	public BOSUuid(String id) {
		this.id = id;
	}

	public static BOSObjectType getBOSObjectType(String id, boolean check) {
		return new BOSObjectType(id.substring(id.length() - 8));
	}

	public String toString() {
		return id;
	}
}
