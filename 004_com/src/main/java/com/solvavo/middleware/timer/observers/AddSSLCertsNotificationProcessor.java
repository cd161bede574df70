/*
 * Keeps the connector certificate stores in step with the server certificates stored in the
 * database. On initialize and on each timer notification, getAllTenantsServerCertificates gathers
 * certificates through the ServerCertificateDAO and the full list goes to
 * ConnectorUtils.reinitializeWith. In multi-tenant mode every tenant schema is read; otherwise
 * only one schema is read, which is an empty name at startup and the notifying tenant's schema
 * afterwards.
 */
package com.solvavo.middleware.timer.observers;

import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.EnvironmentDetailsDAO;
import com.wellato.middleware.dbcommons.dao.ServerCertificateDAO;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.middleware.dbcommons.entity.TimerNotification;
import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.connectors.utility.ConnectorUtils;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.WritableTenantEnvManager;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.ArrayList;
import java.util.List;

public class AddSSLCertsNotificationProcessor implements DefaultNotificationObserver {

	private static final Logger LOGGER = Logger.getLogger(AddSSLCertsNotificationProcessor.class);

	/**
	 * Used only by processNotification to map a notification's tenant id to its schema name.
	 */
	private WritableTenantEnvManager<AppCache> tenantEnvManager;

	public AddSSLCertsNotificationProcessor(WritableTenantEnvManager<AppCache> tenantEnvManager) {
		this.tenantEnvManager = tenantEnvManager;
	}

	@Override
	public void initialize() throws MobileFabricRuntimeException {
		// Runs the interface's default initialization before the certificate load.
		DefaultNotificationObserver.super.initialize();
		LOGGER.D().debugLog(Logger.T, "Initializing the cert stores with existing ssl certificates");
		try {
			ConnectorUtils.reinitializeWith(getAllTenantsServerCertificates(""));

		} catch (Exception e) {
			LOGGER.D().debugLog(Logger.T, "Failed to initialize cert with SSL certificates");

			// Any failure, from the DAO or from reinitializing the stores, is passed on under
			// SSL_CERTS_INITIALIZATION_FAILED with the cause attached.
			FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.SSL_CERTS_INITIALIZATION_FAILED, e);

		}
	}

	/**
	 * Reloads the certificates of every tenant (or the single schema when not multi-tenant) and
	 * reinitializes the stores with the combined list.
	 */
	@Override
	public void processNotification(TimerNotification timerNotification) throws Exception {
		// 1. read the certificates from DB
		// 2. re-initialize ConnectorUtils with them
		LOGGER.D().debugLog(Logger.T, "Reading the certificates for DB");
		// The schema name is resolved even in multi-tenant mode, where
		// getAllTenantsServerCertificates ignores it.
		String schemaName = getTenantEnvManager().getReadableTenantEnvManager().getTenantBean(timerNotification.getTenantId()).getSchemaName();
		// The stores are rebuilt from all loaded certificates, not only those of the notifying
		// tenant.
		ConnectorUtils.reinitializeWith(getAllTenantsServerCertificates(schemaName));
	}

	/**
	 * The certificates of every tenant schema, or of the given schema when not multi-tenant.
	 */
	private List<ServerCertificate> getAllTenantsServerCertificates(String singleSchemaName) throws Exception {
		List<ServerCertificate> allCerts = new ArrayList<>();
		if (TenantUtilities.isMultiTenant()) {
			List<String> tenantSchemas = new ArrayList<>();
			// The DAO hands each schema name to the callback, which collects them before any
			// certificates are read.
			DAOFactory.getDAO(EnvironmentDetailsDAO.class).getAllTenantSchemas(tenantSchemas::add);
			for (String schemaName : tenantSchemas) {
				// Lists are concatenated without removing duplicates, so schemas with 3 and 2
				// certificates give a list of 5.
				allCerts.addAll(getAllServerCertificates(schemaName));
			}
		} else {
			allCerts.addAll(getAllServerCertificates(singleSchemaName));
		}
		return allCerts;
	}

	public List<ServerCertificate> getAllServerCertificates(String schemaName) throws Exception {
		return DAOFactory.getDAO(ServerCertificateDAO.class).getAllServerCertificates(schemaName);
	}

	public WritableTenantEnvManager<AppCache> getTenantEnvManager() {
		return tenantEnvManager;
	}

}
