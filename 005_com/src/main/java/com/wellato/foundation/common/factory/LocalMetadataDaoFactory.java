/*
 * Creates a LocalMetadataDaoImpl on the first call to getLocalMetadataDao and returns that same
 * instance afterwards; AfnServletHelper uses it for metadata lookups.
 */
package com.wellato.foundation.common.factory;

import com.wellato.foundation.common.dataaccess.dao.LocalMetadataDao;
import com.wellato.foundation.common.dataaccess.dao.LocalMetadataDaoImpl;

public class LocalMetadataDaoFactory {
	private static LocalMetadataDao localMetadataDao;

	public static LocalMetadataDao getLocalMetadataDao() {
		if (null == localMetadataDao) {
			localMetadataDao = new LocalMetadataDaoImpl();
		}
		return localMetadataDao;
	}
}
