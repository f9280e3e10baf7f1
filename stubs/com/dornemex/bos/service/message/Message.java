// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.service.message;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A message with string headers. A locale header is kept under its name followed by the locale,
 * so the title in locale L2 is the header "titlel2".
 */
public class Message {
	private final Map<String, String> headers = new HashMap<String, String>();

	public String getStringHeader(String name) {
		return headers.get(name);
	}

	public void setStringHeader(String name, String value) {
		headers.put(name, value);
	}

	public int getIntHeader(String name) {
		return Integer.parseInt(headers.get(name));
	}

	public String getLocaleStringHeader(String name, Locale locale) {
		return headers.get(name + locale);
	}

	public void setLocaleStringHeader(String name, String value, Locale locale) {
		headers.put(name + locale, value);
	}
}
