/*
 * Reads the module's settings from one UTF-8 properties file into a single Properties object and
 * answers each lookup by building a key from a prefix and the given parts. getInstance keeps one
 * shared instance and rebuilds it whenever the lightapp.config system property names a different
 * file, so callers that fetch it on each use always see the current file. Item and xtinfo lookups
 * copy the matching keys into a new Properties with the prefix cut off. A platform counts as
 * configured when its item has at least one key.
 */
package com.dornemex.lightapp.xt;

import com.dornemex.util.ConfigurationItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Properties;

/**
 * The module's settings, read from one properties file: the file that the system property
 * "lightapp.config" names, else lightapp.properties on the class path. Keys:
 * eid.&lt;data-center code&gt;, locale.&lt;eid&gt;, pubacct.&lt;eid&gt;.&lt;account&gt;.&lt;key&gt;,
 * xtinfo.&lt;key&gt; and item.&lt;item name&gt;.&lt;key&gt;.
 */
public class XTServiceConfig
{
	public static final String CONFIG_PROPERTY = "lightapp.config";

	private static XTServiceConfig instance = null;

	private final String path;

	private final Properties properties = new Properties();

	/**
	 * The settings are read again when the system property names another file.
	 */
	public static synchronized XTServiceConfig getInstance() {
		String path = System.getProperty(CONFIG_PROPERTY);
		// Objects.equals treats two null paths as equal, so the class-path file is read only once.
		// A changed path discards all the old settings at once rather than merging them.
		if (instance == null || !Objects.equals(path, instance.path)) {
			instance = new XTServiceConfig(path);
		}
		return instance;
	}

	private XTServiceConfig(String path) {
		this.path = path;
		try {
			InputStream in = path == null ? XTServiceConfig.class.getClassLoader().getResourceAsStream("lightapp.properties")
					: new FileInputStream(path);
			try {
				properties.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The IOException is wrapped in an unchecked exception so that getInstance and its
			// callers need no throws clause.
			throw new IllegalStateException("XT settings can not be read from " + path, e);
		}
	}

	public String getEidByDbCode(String dbCode) {
		return properties.getProperty("eid." + dbCode);
	}

	public String getPubAcctProperty(String eid, String account, String key, String defaultValue) {
		return properties.getProperty("pubacct." + eid + "." + account + "." + key, defaultValue);
	}

	public String getLocale(String eid) {
		return properties.getProperty("locale." + eid);
	}

	public Properties getXTInfoProperties() {
		return subset("xtinfo.");
	}

	/**
	 * null when the settings hold no key of that item.
	 */
	public ConfigurationItem getConfigurationItem(String name) {
		Properties item = subset("item." + name + ".");
		return item.isEmpty() ? null : new ConfigurationItem(item);
	}

	public boolean checkIsDingtalkApp() {
		return getConfigurationItem("DingTalk") != null;
	}

	public boolean checkIsWeLink() {
		return getConfigurationItem("WeLink") != null;
	}

	public boolean checkIsMultiApp() {
		return getConfigurationItem("MultiApp") != null;
	}

	public String getDingtalkApiType() {
		ConfigurationItem dingtalk = getConfigurationItem("DingTalk");
		return dingtalk == null ? null : dingtalk.getProperty("apiType");
	}

	private Properties subset(String prefix) {
		Properties subset = new Properties();
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				// For example, with the prefix item.XT. the key item.XT.url is copied as url.
				subset.setProperty(key.substring(prefix.length()), properties.getProperty(key));
			}
		}
		return subset;
	}
}
