// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.eas.base.permission;

import com.dornemex.bos.util.BOSUuid;

public class UserInfo {
	private final BOSUuid id;

	public UserInfo(BOSUuid id) {
		this.id = id;
	}

	public BOSUuid getId() {
		return id;
	}
}
