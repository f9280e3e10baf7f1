// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.metadata;

import com.dornemex.bos.Context;

public class MetaDataLoaderFactory {
	private static final MetaDataLoader LOCAL = new MetaDataLoader();

	public static MetaDataLoader getLocalMetaDataLoader(Context ctx) {
		return LOCAL;
	}
}
