// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.eas.base.message;

public enum MsgBizType {
	WORKFLOW(1), URGENT(2), FORWARN(3), ASYNCHRONISM(4), SYSTEM(5), COPY(80);

	private final int value;

	MsgBizType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/** null for an unknown code. */
	public static MsgBizType getEnum(int value) {
		for (MsgBizType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return null;
	}
}
