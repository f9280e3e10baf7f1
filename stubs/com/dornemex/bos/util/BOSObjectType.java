// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.util;

/** An object type; its string is the type code. */
public class BOSObjectType {
	private final String code;

	public BOSObjectType(String code) {
		this.code = code;
	}

	public String toString() {
		return code;
	}
}
