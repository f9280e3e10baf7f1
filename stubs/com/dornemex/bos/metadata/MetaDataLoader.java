// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.metadata;

import com.dornemex.bos.metadata.entity.EntityObjectInfo;
import com.dornemex.bos.util.BOSObjectType;

import java.util.HashMap;
import java.util.Map;

/** Answers the entities put in, by their object type code; null for any other type. */
public class MetaDataLoader {
	private final Map<String, EntityObjectInfo> entities = new HashMap<String, EntityObjectInfo>();

	public void putEntity(String typeCode, EntityObjectInfo entity) {
		entities.put(typeCode, entity);
	}

	public EntityObjectInfo getEntity(BOSObjectType type) {
		return entities.get(type.toString());
	}
}
