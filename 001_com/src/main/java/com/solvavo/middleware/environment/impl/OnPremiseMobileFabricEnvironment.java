/*
 * Configures an on-premise environment that uses OAuth, has the gateway enabled, uses a file-based
 * registry manager and the JMS log service. getAccountsBaseUrl turns an environment URL into the
 * accounts API base, and getLogoutUrl builds on that base. doLogoutProcess posts the access token
 * to a logout endpoint. isOnPremLegacyApp first looks up the app id in the app_info table through
 * the configured datasource, and only when no row is found does it ask the registry manager to
 * build the app. The public static table and column names are the pieces the SQL query is
 * assembled from.
 */
package com.solvavo.middleware.environment.impl;

import com.solvavo.middleware.common.Closer;
import com.solvavo.middleware.connectors.logservice.JMSLogService;
import com.solvavo.middleware.connectors.logservice.QueueService;
import com.solvavo.middleware.environment.AuthTypeEnum;
import com.solvavo.middleware.environment.EnvironmentConfigBean;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.exceptions.MiddlewareDbException;
import com.solvavo.middleware.healthcheck.AppHealthCheck;
import com.solvavo.middleware.healthcheck.OnPremMobileFabricHealthCheck;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.IRegistryManager;
import com.solvavo.middleware.registry.impl.KonyFileRegistryManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

public class OnPremiseMobileFabricEnvironment extends AbstractEnvironment {

    private static final Logger LOGGER = Logger.getLogger(OnPremiseMobileFabricEnvironment.class);

    /**
     * These names are public and non-final, but selectAppInfoWithAppIdsql is fixed when the class
     * initializes, so later changes to APP_INFO_TABLE or APP_ID do not alter that query.
     */
    public static String APP_ID = "application_id";
    public static String APP_VERSION = "app_version";
    public static String APP_CONTENT = "app_content";

    public static String JAR_ID = "jar_id";
    public static String JAR_CONTENT = "jar_content";
    public static String JAR_NAME = "jar_name";

    public static String APP_INFO_TABLE = "app_info";
    public static String JAR_INFO_TABLE = "server_jar_info";
    public static final String MOBFAB_CONSUMER_KEY = "consumer_key";
    public static final String MOBFAB_CONSUMER_SECRET = "consumer_secret";

    public static String APP_CONTENT_TYPE = "col1";

    /**
     * The query resolves to " select * from app_info where application_id = ? ", and the app id is
     * bound as a parameter rather than spliced into the text.
     */
    public static final String selectAppInfoWithAppIdsql = " select * from " + APP_INFO_TABLE + " where " + APP_ID + " = ? ";

    public static String ASSET_INFO_TABLE = "asset_info";
    public static String ASSET_ID = "asset_id";
    public static String ASSET_CONTENT = "asset_content";

    public static String APP_ASSET_INFO = "app_asset_info";
    public static String ASSET_NAME = "asset_name";
    public static String ASSET_TYPE = "asset_type";
    public static String USER_CONFIGURATION_TABLE = "USER_CONFIGURATION";

    public static enum MOBFAB_CONFIG_ENUM {
        ENVIRONMENT_NAME, ENVIRONMENT_SERVICE_URL, MOBILE_FABRIC_VERSION
    };

    public OnPremiseMobileFabricEnvironment(){
    }

    public OnPremiseMobileFabricEnvironment(EnvironmentConfigBean configBean){
        super(configBean);
    }

    @Override
    public AuthTypeEnum getAuthType() {
        return AuthTypeEnum.OAUTH;
    }

    @Override
    public IRegistryManager getRegistryManager() {
        // A fresh manager is created on each call, so every legacy check builds the app through a
        // new instance.
        return new KonyFileRegistryManager();
    }

    @Override
    public AppHealthCheck getAppHealthCheck(){
        return new OnPremMobileFabricHealthCheck();
    }

    @Override
    public String getStaticResourcesURL(String contextPath) {
        // The trailing slash differs from the default environment: "/app" becomes "/app/ui/".
        return contextPath + "/ui/";
    }

    @Override
    public String getAccountsBaseUrl(String envUrl) {
        if ((null != envUrl) && !(envUrl.startsWith("http://") || envUrl.startsWith("https://"))) {
            envUrl = "https://" + envUrl;
        }
        // The trailing slash lets callers append relative paths directly; for example,
        // getLogoutUrl adds "logout?slo=true".
        envUrl = envUrl + "/api/v1_0/";
        return envUrl;
    }

    @Override
    public String getLogoutUrl(String envUrl){
        return getAccountsBaseUrl(envUrl) + "logout?slo=true";
    }

    @Override
    public String doLogoutProcess(OAuthService service, Token accessToken, String endpointURL) {
        HttpPost httpRequest = new HttpPost(endpointURL);
        String responseString = null;
        // The raw token string is used as the header value with no scheme prefix. A null
        // accessToken throws here, outside the try, so the exception propagates to the caller
        // instead of being logged.
        httpRequest.addHeader("Authorization", accessToken.getToken());
        httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
        try (CloseableHttpClient httpClient = HttpClients.custom().build();
             CloseableHttpResponse response = httpClient.execute(httpRequest)) {
            // The status is only logged, so a non-success response still has its body returned.
            int status = response.getStatusLine().getStatusCode();
            responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
            LOGGER.info("Response Status : " + status);
            LOGGER.info("Response: " + responseString);
        } catch (Exception e) {
            LOGGER.error("Failed to logout user session at Accounts side", e);
        }
        return responseString;
    }

    @Override
    public boolean isGatewayEnabled(){
        return true;
    }

    @Override
    public QueueService getQueueService() {
        return JMSLogService.getInstance();
    }

    @Override
    public boolean isOnPremLegacyApp(String appId) {
        boolean isLegacyApp = false;
        try {
            // An app found in the database counts as published, not legacy, and the registry is
            // never consulted for it.
            if (isMobFabPublishedApp(appId)) {
                return isLegacyApp;
            }
            // Otherwise the app is legacy only when the registry manager builds a non-null
            // application for it.
            if (getRegistryManager().buildApplication(appId) != null) {
                isLegacyApp = true;
            }
        } catch (AppRegistryException e) {
            // Both catch branches log the same message for this error code and leave the result
            // false.
            String errorCode = "14022";
            String errorMessage = AppRegistryException.getErrorMessage(errorCode);
            LOGGER.error(errorMessage, e);
        } catch (Exception e) {
            String errorCode = "14022";
            String errorMessage = AppRegistryException.getErrorMessage(errorCode);
            LOGGER.error(errorMessage, e);
        }

        return isLegacyApp;
    }

    /**
     * Returns true if at least one row matches. SQL and database-manager errors are logged and
     * treated as not found, which sends isOnPremLegacyApp on to the registry check.
     */
    private boolean isMobFabPublishedApp(String appId) {
        LOGGER.debug("Fetching the application from Database with the given appID");
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement statement = null;
        try {
            conn = MiddlewareDbManager.getConnection(getEnvConfigBean().getDataSource());
            statement = conn.prepareStatement(selectAppInfoWithAppIdsql);
            statement.setString(1, appId);
            rs = statement.executeQuery();
            if(!rs.next()) {
                return false;
            }
            return true;
        } catch (SQLException | MiddlewareDbException e){
            LOGGER.error("Error Fetching service definition files from Database", e);
            return false;
        } finally {
            // Runs on every exit path, including the early returns, and closes the result set,
            // statement and connection.
            Closer.closeAllQuietly(rs, statement, conn);
        }
    }

    /**
     * Only envGuid is used, giving a relative path: "abc" yields
     * "api/v1/environments/abc/applications", and a null envGuid puts "null" in the path.
     */
    public String getWebAppsAPI(String accountsBaseUrl, String envGuid) {
        return String.format("api/v1/environments/%s/applications", envGuid);
    }

}
