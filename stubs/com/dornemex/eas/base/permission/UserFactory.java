// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.eas.base.permission;

import com.dornemex.bos.Context;
import com.dornemex.bos.dao.ormapping.ObjectStringPK;
import com.dornemex.bos.util.BOSUuid;

import java.util.HashSet;
import java.util.Set;

/** The users put in; a user's primary key is its id. */
public class UserFactory {
	private static final Set<String> USER_IDS = new HashSet<String>();

	public static void addUser(String id) {
		USER_IDS.add(id);
	}

	public static IUser getLocalInstance(Context ctx) {
		return new IUser() {
			public UserInfo getValue(ObjectStringPK pk) {
				if (!USER_IDS.contains(pk.toString())) {
					throw new IllegalArgumentException("no user " + pk);
				}
				return new UserInfo(new BOSUuid(pk.toString()));
			}
		};
	}
}
