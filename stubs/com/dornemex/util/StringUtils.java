// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.util;

public class StringUtils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
