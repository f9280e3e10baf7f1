// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos;

import com.dornemex.bos.dao.ormapping.ObjectUuidPK;

import java.util.Locale;

/** The server's call context: which solution and data center (AIS) a call runs against. */
public class Context {
	private final String solution;
	private final String ais;
	private final Locale locale;

	public Context(ObjectUuidPK pk, String solution, String ais, Locale locale) {
		this.solution = solution;
		this.ais = ais;
		this.locale = locale;
	}

	public String getAIS() {
		return ais;
	}
}
