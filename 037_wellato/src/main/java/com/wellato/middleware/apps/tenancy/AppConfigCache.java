/*
 * AppCache whose lookups go to an EnvironmentServiceImpl created with each instance, so every
 * getAppConfig call reads the app's properties again through EnvironmentService.getAppConfig.
 */
package com.wellato.middleware.apps.tenancy;

import com.wellato.middleware.apps.service.EnvironmentService;
import com.wellato.middleware.apps.service.EnvironmentServiceImpl;
import com.wellato.web.KonyAppConfig;

public class AppConfigCache implements AppCache {

	private EnvironmentService tenantDBServiceBean = new EnvironmentServiceImpl();

	@Override
	public KonyAppConfig getAppConfig(String key) {
		return tenantDBServiceBean.getAppConfig(key);
	}

	@Override
	public void removeAppConfig(String key) {

	}

	@Override
	public void addAppConfig(String key, KonyAppConfig konyAppConfig) {

	}

}
