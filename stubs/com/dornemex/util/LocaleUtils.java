// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.util;

import java.util.Locale;

public class LocaleUtils {
	/** "L1" gives the locale whose display name is "l1". */
	public static Locale getLocale(String localeStr) {
		return new Locale(localeStr);
	}
}
