// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.workflow.define;

import java.util.HashMap;
import java.util.Map;

public class ActivityHeader {
	private final Map<String, ExtendedAttributeDef> extendedAttributes = new HashMap<String, ExtendedAttributeDef>();

	public Map<String, ExtendedAttributeDef> getExtendedAttributes() {
		return extendedAttributes;
	}
}
