// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.eas.base.permission;

import com.dornemex.bos.dao.ormapping.ObjectStringPK;

public interface IUser {
	/** Throws for a user that does not exist. */
	UserInfo getValue(ObjectStringPK pk);
}
