package com.solvavo.middleware.appservices.common.factory;

import com.solvavo.middleware.appservices.common.dataaccess.dao.LocalMetadataDao;
import com.solvavo.middleware.appservices.common.dataaccess.dao.LocalMetadataDaoImpl;

/**
 * <p>
 * This class acts as factory for DAO class instances from server.
 * </p>
 *
 */
public class LocalMetadataDaoFactory {

	/**
	 * cached the instance.
	 */
	private static LocalMetadataDao localMetadataDao;

	/**
	 * <p>
	 * method to return LocalMetadataDao.
	 * </p>
	 * 
	 * @return localMetadataDao instance
	 */
	public static LocalMetadataDao getLocalMetadataDao() {
		if (localMetadataDao == null) {
			localMetadataDao = new LocalMetadataDaoImpl();
		}
		return localMetadataDao;
	}

}
