/*
 * Produces the endpoint URL and signed JWT that one tenant environment uses to call the trusted
 * engagement service. The constructor reads the host name (from the TENANT_ID property), the
 * trusted auth URL and the environment id from the tenant's environment properties. On the first
 * getEndPointServerInfo call, the signing key store is loaded from the database, or generated
 * through the gateway and inserted if absent, then kept in a field. Each call then derives the
 * engagement and trusted-server URLs and signs a fresh token with that key. SQL and gateway
 * failures are rethrown as ServerToServerCommunicationException with separate error codes.
 */
package com.wellato.middleware.email.engine.impl;

import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.wellato.api.security.KonyJWTTokenSigningKeyInfo;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.dbcommons.dao.TokenKeyStoreDAO;
import com.wellato.middleware.dbcommons.entity.TokenKeyStore;
import com.solvavo.middleware.emailengine.EndPointServerInfo;
import com.solvavo.middleware.emailengine.ServerInfo;
import com.solvavo.middleware.emailengine.ServerToServerCommunication;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.Cacheable;
import com.solvavo.middleware.tenant.TenantBean;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerToServerCommunicationImpl implements ServerToServerCommunication {
	private static final Logger LOGGER = LogManager.getLogger(ServerToServerCommunicationImpl.class);
	private static final String TOKEN_KEY_STORE_TABLE = "server_token_signing_key_store";
	/**
	 * The column order here fixes the order of the six values bound in
	 * generateTokenKeyStoreIfNotInDB: acs name, public key or certificate, private key, validation
	 * type, public key hash, metadata.
	 */
	private static final String TOKEN_KEY_STORE_INSERT_BASE_QUERY = String.format("insert into %s (%s, %s, %s, %s, %s,%s) VALUES (?,?,?,?,?,?)",
																					TOKEN_KEY_STORE_TABLE,"acs_name",
																					"pubkey_or_cert","privkey","validation_type",
																					"pubkey_hash","metadata");
	
	private static final String METADATA_PREFIX = "/api/v1/token/metadata/";
	private static final String ADMIN_CONTEXT = "/admin";
	private final TenantBean<? extends Cacheable> tenantBean;
	private final ServerInfo serverInfo;
	/**
	 * Null until the first getEndPointServerInfo call loads or creates it, and reused for every
	 * token after that.
	 */
	private TokenKeyStore tokenKeyStore;


	public ServerToServerCommunicationImpl(final TenantBean<? extends Cacheable> tenantBean) {
		super();
		this.tenantBean = tenantBean;
		// Read once here, so environment property changes made after construction are not picked
		// up.
		this.serverInfo = getServerInfo();
	}

	public ServerInfo getServerInfo() {
		LOGGER.debug("Fetching the server Info for tenant identifer:{}",tenantBean.getTenantIdentifier());
		String hostname = tenantBean.getEnvProperty(EnvironmentProperties.TENANT_ID.name());
		String trustedAuthURL = tenantBean.getEnvProperty(EnvironmentProperties.TRUST_AUTH_URL.name());
		String envGuid =  tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name());
		return new ServerInfo(envGuid,hostname,trustedAuthURL);
	}

	@Override
	public EndPointServerInfo getEndPointServerInfo() {
		LOGGER.debug("Fetching the end point server info");
		try {
			// The database, and possibly the gateway, is consulted only while no key store is held
			// in the field.
			if(tokenKeyStore == null){
				generateTokenKeyStoreIfNotInDB();
			}
			String trustedEngagementUrl = GatewayHelper.getTrustedEngagementUrl(serverInfo.getTrustedAuthURL(),
					serverInfo.getHostName(), serverInfo.getEnvironmentId());
			LOGGER.debug("Trusted engagement service url : {} for the environment with environment id : {}",
					trustedEngagementUrl, serverInfo.getEnvironmentId());
			String trustedServerURL = GatewayHelper.getTrustedServerUrl(serverInfo.getTrustedAuthURL(),
					serverInfo.getHostName(), serverInfo.getEnvironmentId());
			// Example: a trusted server URL ending in /admin keeps /api/v1/token/metadata/, while
			// any other URL gets /admin/api/v1/token/metadata/, so the admin segment appears
			// exactly once.
			String metaDataPrefix = METADATA_PREFIX;
			if (!trustedServerURL.endsWith(ADMIN_CONTEXT)) {
				metaDataPrefix = ADMIN_CONTEXT + METADATA_PREFIX;
			}
			LOGGER.debug("Generating JWT token using trusted server url : {} and metadata : {}", trustedServerURL,
					metaDataPrefix);
			// A new token is signed on every call, and only the key store is reused between calls.
			String konyJWTToken = GatewayHelper
					.generateKonyToken(ServerToServerCommunicationUtils.generateJWTTokenSigningKeyInfo(tokenKeyStore),
							trustedServerURL, metaDataPrefix);
			return new EndPointServerInfo(trustedEngagementUrl,konyJWTToken);
		} catch (SQLException e) {
			LOGGER.error("Error while retrieving token keystore from database",e);
			throw new ServerToServerCommunicationException(ServerToServerCommunicationException.TOKEN_ERROR, ServerToServerCommunicationException.TOKEN_ERROR_CODE, e);
		} catch (GatewayException e) {
			LOGGER.error("Error while retrieving jwt token from gateway",e);
			throw new ServerToServerCommunicationException(ServerToServerCommunicationException.GATEWAY_ERROR, ServerToServerCommunicationException.GATEWAY_ERROR_CODE, e);
		}
	}

	private void generateTokenKeyStoreIfNotInDB() throws SQLException, GatewayException {
			TokenKeyStoreDAO tokenKeyStoreDAO = DAOFactory.getDAO(TokenKeyStoreDAO.class);
			// The lookup key is the ENVIRONMENT_ID property value, the same value used to generate
			// and re-read the key.
			tokenKeyStore = tokenKeyStoreDAO.getKeyStoreByTenantId(tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()));
			if(tokenKeyStore == null){
				// The generated key is inserted with validation type 0 and then read back, so the
				// field holds the row as stored rather than the in-memory key info.
				KonyJWTTokenSigningKeyInfo generateTokenSigningKey = GatewayHelper.generateTokenSigningKey(
						tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()), false);
				tokenKeyStoreDAO.executeUpdate(TOKEN_KEY_STORE_INSERT_BASE_QUERY,
						new Object[] { generateTokenSigningKey.getAcsName(), generateTokenSigningKey.getPublicKeyOrCert(),
								generateTokenSigningKey.getPrivateKey(), 0, generateTokenSigningKey.getPublicKeyhash(),
								generateTokenSigningKey.getMetadata() });
				tokenKeyStore = tokenKeyStoreDAO
						.getKeyStoreByTenantId(tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()));
			}
	}
}
