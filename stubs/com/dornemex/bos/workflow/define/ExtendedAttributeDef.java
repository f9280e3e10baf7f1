// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow.define;

public class ExtendedAttributeDef {
	private final String value;

	public ExtendedAttributeDef(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
