// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.util;

import java.util.Properties;

/** One named item of the server's configuration and its properties. */
public class ConfigurationItem {
	private final Properties properties;

	public ConfigurationItem(Properties properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
