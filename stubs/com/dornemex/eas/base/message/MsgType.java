// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.eas.base.message;

public enum MsgType {
	NOTICE(1), TASK(2);

	private final int value;

	MsgType(int value) {
		this.value = value;
	}

	/** null for an unknown code. */
	public static MsgType getEnum(int value) {
		for (MsgType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
