package com.solvavo.middleware.timer.observers;

import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.service.DbTimerCacheUpdateServiceImpl;
import com.solvavo.middleware.service.MultiTimerCacheUpdateService;
import com.solvavo.middleware.service.TimerCacheUpdateService;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.TenantUtilities;
import com.wellato.middleware.dbcommons.entity.TimerNotification;

/**
 * Base of the observers that reload published content (services, assets) of the tenant a
 * notification belongs to: each notification is handed to {@link #execute} with a timer cache
 * update service bound to that tenant.
 */
public abstract class AbstractPublishObserver implements DefaultNotificationObserver {

    @SuppressWarnings("rawtypes")
    private final WritableTenantEnvManager tenantEnvManager;

    @SuppressWarnings("rawtypes")
    protected AbstractPublishObserver(WritableTenantEnvManager tenantEnvManager) {
        this.tenantEnvManager = tenantEnvManager;
    }

    @Override
    public void processNotification(TimerNotification timerNotification) throws Exception {
        processNotificationForTenant(timerNotification);
    }

    /**
     * Runs {@link #execute} for the notification's tenant; subclasses that work on the app cache
     * directly override this.
     */
    public void processNotificationForTenant(TimerNotification timerNotification) throws Exception {
        execute(getTimerCacheUpdateService(timerNotification), timerNotification);
    }

    protected abstract void execute(TimerCacheUpdateService timerCacheUpdateService,
            TimerNotification timerNotification) throws Exception;

    /** The app cache of the notification's tenant. */
    protected AppCache getAppCacheFromTenantManager(TimerNotification timerNotification) throws Exception {
        return (AppCache) tenantEnvManager.getReadableTenantEnvManager()
                .getTenantBean(timerNotification.getTenantId()).getAppCache();
    }

    /**
     * A cache update service for the notification's tenant: the multi-tenant one reads the
     * tenant's own schema, the single-tenant one the server database.
     */
    @SuppressWarnings("unchecked")
    protected TimerCacheUpdateService getTimerCacheUpdateService(TimerNotification timerNotification)
            throws Exception {
        String tenantId = timerNotification.getTenantId();
        if (TenantUtilities.isMultiTenant()) {
            String schemaName = getAppCacheFromTenantManager(timerNotification).getSchemaName();
            return new MultiTimerCacheUpdateService(tenantEnvManager, tenantId, schemaName);
        }
        return new DbTimerCacheUpdateServiceImpl(tenantEnvManager, tenantId);
    }

    @SuppressWarnings("rawtypes")
    public WritableTenantEnvManager getTenantEnvManager() {
        return tenantEnvManager;
    }
}
