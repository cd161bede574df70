/*
 * Per-tenant store of app configurations, keyed by a string, which a registry can handle as
 * Cacheable.
 */
package com.wellato.middleware.apps.tenancy;

import com.wellato.web.KonyAppConfig;
import com.solvavo.middleware.registry.Cacheable;

public interface AppCache extends Cacheable {

	KonyAppConfig getAppConfig(String key);

	void removeAppConfig(String key);

	void addAppConfig(String key, KonyAppConfig konyAppConfig);

}
