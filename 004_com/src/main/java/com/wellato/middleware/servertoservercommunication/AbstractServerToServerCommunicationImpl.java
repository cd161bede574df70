/*
 * Builds the connection details for server-to-server calls: an endpoint URL chosen by a subclass,
 * paired with a JWT token signed by a per-environment key. The constructor reads the tenant's
 * host, trusted auth URL and environment id into a ServerInfo that token generation reuses. On the
 * first getEndPointServerInfo call, the signing key store is loaded from the database by
 * environment id. If no row exists, a key is generated through GatewayHelper, inserted and read
 * back. SQL and gateway failures are rethrown as ServerToServerCommunicationException with
 * distinct codes.
 */
package com.wellato.middleware.servertoservercommunication;

import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.TokenKeyStoreDAO;
import com.wellato.middleware.dbcommons.entity.TokenKeyStore;
import com.wellato.middleware.email.engine.impl.ServerToServerCommunicationException;
import com.wellato.middleware.email.engine.impl.ServerToServerCommunicationUtils;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.servertoservercommunication.EndPointServerInfo;
import com.solvavo.middleware.servertoservercommunication.ServerInfo;
import com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.SQLException;

public abstract class AbstractServerToServerCommunicationImpl implements ServerToServerCommunication {

    private static final Logger LOGGER = Logger.getLogger(AbstractServerToServerCommunicationImpl.class);

    /**
     * The six placeholders follow the column order listed here, so the parameter array built in
     * generateTokenKeyStoreIfNotInDB must keep the same order.
     */
    private static final String TOKEN_KEY_STORE_INSERT_BASE_QUERY = String.format(
            "insert into %s (%s, %s, %s, %s, %s,%s) VALUES (?,?,?,?,?,?)", "server_token_signing_key_store", "acs_name",
            "pubkey_or_cert", "privkey", "validation_type", "pubkey_hash", "metadata");
    /**
     * Appended to the trusted server URL when the token is generated, with the admin context
     * prepended unless the URL already ends with it.
     */
    private static final String METADATA_PREFIX = "/api/v1/token/metadata/";
    private static final String ADMIN_CONTEXT = "/admin";

    private final TenantBean<? extends Cacheable> tenantBean;
    private final ServerInfo serverInfo;
    /**
     * Loaded lazily and reused by later calls; it stays null until getEndPointServerInfo has run
     * successfully.
     */
    private TokenKeyStore tokenKeyStore;

    public AbstractServerToServerCommunicationImpl(TenantBean<? extends Cacheable> tenantBean) {
        this.tenantBean = tenantBean;
        // Taken once at construction, so later changes to the tenant's environment properties are
        // not seen by token generation, although getServerInfo itself rereads them on each call.
        serverInfo = getServerInfo();
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication#getEndPointServerInfo()
     */
    @Override
    public EndPointServerInfo getEndPointServerInfo() {
        LOGGER.D().debugLog(Logger.T, "Fetching the end point server info");
        try {
            // The database is consulted only while nothing is cached; if the lookup still yields
            // null, the next call tries again.
            if (tokenKeyStore == null) {
                generateTokenKeyStoreIfNotInDB();
            }
            return getEndpointServerInfo(getTrustedEndpointServerUrl());

        } catch (SQLException e) {
            LOGGER.E().errorLog(Logger.T, "Error while retrieving token keystore from database", e);
            // Database failures map to code 50501 and gateway failures to 50500, letting callers
            // tell the two apart.
            throw new ServerToServerCommunicationException("Error while retrieving token key store",
                    "50501", e);
        } catch (GatewayException e) {
            LOGGER.E().errorLog(Logger.T, "Error while retrieving jwt token from gateway", e);
            throw new ServerToServerCommunicationException("Error while getting jwt token from Gateway",
                    "50500", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.solvavo.middleware.servertoservercommunication.ServerToServerCommunication#getServerInfo()
     */
    @Override
    public ServerInfo getServerInfo() {
        LOGGER.D().debugLog(Logger.T, "Fetching the server Info for tenant identifer:{}", tenantBean.getTenantIdentifier());
        // The host name given to ServerInfo is the value of the TENANT_ID property.
        String hostname = tenantBean.getEnvProperty(EnvironmentProperties.TENANT_ID.name());
        String trustedAuthURL = tenantBean.getEnvProperty(EnvironmentProperties.TRUST_AUTH_URL.name());
        String envGuid = tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
        return new ServerInfo(envGuid, hostname, trustedAuthURL);
    }

    /**
     * @return Returns the trusted endpoint server url.
     * @throws GatewayException
     */
    protected abstract String getTrustedEndpointServerUrl() throws GatewayException;

    protected ServerInfo serverInfo() {
        return serverInfo;
    }

    /**
     * For example, "base" becomes "base/admin", while "base/admin" is returned unchanged, so the
     * suffix is never doubled.
     */
    protected String getValidTrustedIntegrationUrl(String integrationUrl) {
        if (!integrationUrl.endsWith(ADMIN_CONTEXT)) {
            integrationUrl += ADMIN_CONTEXT;
        }
        return integrationUrl;
    }

    /**
     * @param endpointServerUrl
     * @return
     * @throws GatewayException
     */
    private EndPointServerInfo getEndpointServerInfo(String endpointServerUrl) throws GatewayException {
        String trustedServerURL = GatewayHelper.getTrustedServerUrl(serverInfo.getTrustedAuthURL(),
                serverInfo.getHostName(), serverInfo.getEnvironmentId());
        String metaDataPrefix = METADATA_PREFIX;
        // If the URL ends with "/admin", the prefix stays "/api/v1/token/metadata/"; otherwise it
        // becomes "/admin/api/v1/token/metadata/", so the combined path holds "/admin" exactly
        // once.
        if (!trustedServerURL.endsWith(ADMIN_CONTEXT)) { // check if the server url already contains /admin context then
                                                         // skip /admin prefix from metadata prefix
            metaDataPrefix = ADMIN_CONTEXT + metaDataPrefix;
        }
        LOGGER.D().debugLog(Logger.T, "Generating JWT token using trusted server url : {} and metadata : {}", trustedServerURL,
                metaDataPrefix);
        // Signs with key info built from tokenKeyStore, so the key store must already be loaded,
        // which getEndPointServerInfo does before calling here.
        String konyJWTToken = GatewayHelper.generateKonyToken(
                ServerToServerCommunicationUtils.generateJWTTokenSigningKeyInfo(tokenKeyStore), trustedServerURL,
                metaDataPrefix);

        // The subclass URL is only carried into the result; the token itself is built from
        // serverInfo's trusted auth data.
        return new EndPointServerInfo(endpointServerUrl, konyJWTToken);
    }

    private void generateTokenKeyStoreIfNotInDB() throws SQLException, GatewayException {
        TokenKeyStoreDAO tokenKeyStoreDAO = DAOFactory.getDAO(TokenKeyStoreDAO.class);
        // The key store is looked up by environment id even
        // though the method is named by tenant id.
        tokenKeyStore = tokenKeyStoreDAO
                .getKeyStoreByTenantId(tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()));
        // No stored key for this environment, so one is generated and persisted before use.
        if (tokenKeyStore == null) {
            KonyJWTTokenSigningKeyInfo generateTokenSigningKey = GatewayHelper.generateTokenSigningKey(
                    tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()), false);
            // validation_type is stored as 0, and the remaining values fill the columns in the
            // insert statement's order.
            tokenKeyStoreDAO
                    .executeUpdate(
                            TOKEN_KEY_STORE_INSERT_BASE_QUERY,
                            new Object[] { generateTokenSigningKey.getAcsName(),
                                    generateTokenSigningKey.getPublicKeyOrCert(),
                                    generateTokenSigningKey.getPrivateKey(),
                                    0,
                                    generateTokenSigningKey.getPublicKeyhash(), generateTokenSigningKey.getMetadata() });
            // Read back after the insert so the field holds the entity as the DAO returns it
            // rather than one built from the generated values.
            tokenKeyStore = tokenKeyStoreDAO
                    .getKeyStoreByTenantId(tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()));
        }
    }
}
