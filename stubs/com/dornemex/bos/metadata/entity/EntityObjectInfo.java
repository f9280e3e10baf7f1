// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.metadata.entity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A bill entity's metadata: its full name, name, localized aliases and base entity. */
public class EntityObjectInfo {
	private final String fullName;
	private final String name;
	private final EntityObjectInfo baseEntity;
	private final Map<Locale, String> aliases = new HashMap<Locale, String>();

	public EntityObjectInfo(String fullName, String name, EntityObjectInfo baseEntity) {
		this.fullName = fullName;
		this.name = name;
		this.baseEntity = baseEntity;
	}

	public String getFullName() {
		return fullName;
	}

	public String getName() {
		return name;
	}

	public EntityObjectInfo getBaseEntity() {
		return baseEntity;
	}

	public String getAlias(Locale locale) {
		return aliases.get(locale);
	}

	public void setAlias(Locale locale, String alias) {
		aliases.put(locale, alias);
	}
}
