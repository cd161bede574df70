/*
 * Runs the cloud deployment's health checks and lists the deployed apps reported by an accounts
 * service. getHealthCheckStatus calls the validate methods in a fixed sequence. Each check appends
 * one AppHealthCheckBean, holding a check name and a PASSED or FAILED-style status, to the shared
 * list from getHealthCheckBeanList(). The queue check is skipped when ignoreQueue is set, and the
 * S3 check runs only when the deployment is not multi-tenant. The database and cache checks come
 * from the parent class, and the protected one-line wrappers around static utilities can be
 * overridden.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.connectors.utility.HttpMethodUtils;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;

public class CloudAppHealthCheck extends AbstractAppHealthCheck {

    private static final Logger LOGGER = Logger.getLogger(CloudAppHealthCheck.class);

    private static final String ENV_CHK_MSG = "Cloud Environment Identification";
    private static final String S3_CHK_MSG = "Access to Deployment Storage";
    private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";

    private static final String INTERNAL = "/api/v1_0/internal/environments/";
    private static final String APPS_STATUS = "/app-ids?status=deployed";

    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean,
            CacheDirector cacheDirector) {

        // Beans are appended in call order, so the resulting list reads: environment, queue
        // (unless ignored), S3 (single tenant only), credentials, admin DB, cache, storage DB.
        validatecloudsupportParam();
        if (!ignoreQueue) {
            validateSQSQueueUrl();
        }
        if (!TenantUtilities.isMultiTenant()) {
            validateAmazonS3UrlConfig(tenantBean);
        }
        validateAmazonEnvironmentCredentialsParam();
        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");
        validateCache(isAdmin, cacheDirector);
        validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");

    }

    /**
     * Records the Cloud Environment Identification check: PASSED when isAmazonS3Support() is true,
     * FAILED otherwise. If that call throws, the bean is still added but carries no status.
     */
    void validatecloudsupportParam() {
        LOGGER.D().debugLog(Logger.T, "Validating the cloud related settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(ENV_CHK_MSG);

        try {
            if (!isAmazonS3Support()) {
                LOGGER.E().errorLog(Logger.T,
                        "FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
                healthCheckObj.setHealthStatus("FAILED");
            } else {
                LOGGER.D().debugLog(Logger.T, "SUCCESSFUL : CLOUD_MODE is set to : " + Boolean.TRUE);
                healthCheckObj.setHealthStatus("PASSED");
            }

        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error while checking CLOUD_MODE jvm argument ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected boolean isAmazonS3Support() {
        return MiddlewareUtils.isAmazonS3Support();
    }

    /**
     * tenantBean must not be null, since its bucket property is read before any check. A blank
     * bucket name fails without contacting storage; otherwise isS3BucketExist decides the status,
     * and any exception it throws also yields FAILED.
     */
    void validateAmazonS3UrlConfig(final TenantBean<AppCache> tenantBean) {
        LOGGER.D().debugLog(Logger.T, "Validating the Amazon S3 settings");
        String s3BucketName = tenantBean.getEnvProperty(S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
        LOGGER.D().debugLog(Logger.T, "Amazon S3 bucket name : {}", s3BucketName);
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(S3_CHK_MSG);

        if (StringUtils.isBlank(s3BucketName)) {
            LOGGER.E().errorLog(Logger.T,
                    "FATAL ERROR : Amazon S3 url is not specified. " + "Please provide -D parameter as {}",
                    S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
            healthCheckObj.setHealthStatus("FAILED");
        } else {
            try {
                if (isS3BucketExist(tenantBean, s3BucketName)) {
                    healthCheckObj.setHealthStatus("PASSED");
                } else {
                    LOGGER.E().errorLog(Logger.T, "The S3 bucket does not exist ");
                    healthCheckObj.setHealthStatus("FAILED");
                }
            } catch (Exception e) {
                healthCheckObj.setHealthStatus("FAILED");
                LOGGER.E().errorLog(Logger.T, "Error while checking S3 buckek health check ", e);
            }
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected boolean isS3BucketExist(TenantBean<AppCache> tenantBean, String bucketName) throws Exception {
        return CloudUtils.doesBucketExist(bucketName, tenantBean);
    }

    /**
     * Sends one test message, built by testMsgForQueue(), to the queue URL read through
     * ConfigUtility. A non-blank message id returned by sendMessage means PASSED. A missing URL
     * and a thrown exception each get their own FAILED text, and the bean is added in every case.
     */
    void validateSQSQueueUrl() {
        LOGGER.D().debugLog(Logger.T, "Validating the SQS related settings");
        final AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        try {
            healthCheckObj.setHealthMessage("Access to Reporting Queue");

            String sqsQueueUrl = ConfigUtility.getProperty(S3Config.SQS_QUEUE_URL.name());
            LOGGER.D().debugLog(Logger.T, "SQS queue URL : " + sqsQueueUrl);
            if (StringUtils.isNotBlank(sqsQueueUrl)) {
                // The URL is trimmed so surrounding whitespace in the configured value does not
                // reach the queue client.
                AWSCloudQueue cloudQueue = getCloudQueue(sqsQueueUrl.trim());
                String testMsgForHealthcheck = testMsgForQueue().toString();

                LOGGER.D().debugLog(Logger.T, "Test message pushing to SQS for healthcheck : {}",
                        testMsgForHealthcheck);
                String messageId = cloudQueue.sendMessage(testMsgForHealthcheck);
                if (StringUtils.isNotBlank(messageId)) {
                    healthCheckObj.setHealthStatus("PASSED");
                } else {
                    healthCheckObj.setHealthStatus("FAILED");
                }
            } else {
                LOGGER.E().errorLog(Logger.T, "SQS_QUEUE_URL is not found in the environment configuration ");
                healthCheckObj.setHealthStatus("FAILED : SQS_QUEUE_URL is not configured.");
            }

            LOGGER.D().debugLog(Logger.T, "SUCCESSFUL : Access to Reporting Queue and SQS is validated ");

        } catch (Exception ex) {
            LOGGER.E().errorLog(Logger.T, "ERROR:: while queue url look up", ex);
            healthCheckObj.setHealthStatus("FAILED : Connection failed.");
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * The status starts as PASSED. It switches to FAILED, with " (Role)" appended to the message,
     * only when isEmptyAccessKeyAndSecretKey() returns true and the session token is blank.
     */
    void validateAmazonEnvironmentCredentialsParam() {
        LOGGER.D().debugLog(Logger.T, "Validating the Environment related settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
        healthCheckObj.setHealthStatus("PASSED");

        if (this.isEmptyAccessKeyAndSecretKey() && StringUtils.isBlank(this.getAwsSessionToken())) {
            healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG + " (Role)");
            healthCheckObj.setHealthStatus("FAILED");
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Overridable factory for the queue client that validateSQSQueueUrl sends its test message
     * through.
     */
    protected AWSCloudQueue getCloudQueue(String sqsQueueUrl) {
        return new AWSCloudQueue(sqsQueueUrl);
    }

    protected String getAwsSessionToken() {
        return AWSUtils.getAwsSessionToken();
    }

    // True when both the access key id and the secret key are set.
    protected boolean isEmptyAccessKeyAndSecretKey() {
        return StringUtils.isNotBlank(AWSUtils.getAwsAccessKeyId())
                && StringUtils.isNotBlank(AWSUtils.getAwsSecretKey());
    }

    /**
     * Calls the endpoint built by getAppStatusUrl and expects a JSON array of app id strings. Each
     * id becomes an AppVersion with a null version, and a blank response gives an empty set.
     */
    @Override
    public Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean) {
        LOGGER.D().debugLog(Logger.T, "Finding the deployed apps in cloud");
        HttpGet get = new HttpGet(getAppStatusUrl(tenantBean));

        Set<AppVersion> appIdSet = new HashSet<>();
        String deployedApps = executeHttpClient(get);
        if (StringUtils.isNotBlank(deployedApps)) {
            try {
                JSONArray jsonArray = new JSONArray(deployedApps);
                for (int i = 0; i < jsonArray.length(); i++) {
                    appIdSet.add(new AppVersion(jsonArray.getString(i), null));
                }
            } catch (JSONException e) {
                LOGGER.E().errorLog(Logger.T, "Exception while fetching the Deployed Apps from Accounts", e);
            }
        }

        return appIdSet;
    }

    protected String executeHttpClient(HttpGet get) {
        return HttpMethodUtils.executeHttpClient(get, null);
    }

    private String getAppStatusUrl(TenantBean<AppCache> tenantBean) {
        // With a null tenantBean both values stay null and are concatenated as the text null.
        String accountUiUrl = (tenantBean != null)
                ? tenantBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_UI_BASE_URL.name()) : null;
        String envId = (tenantBean != null)
                ? tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()) : null;

        // Default to https when the configured base URL has no scheme
        if (StringUtils.isNotBlank(accountUiUrl) && !accountUiUrl.startsWith("http")
                && !accountUiUrl.startsWith("https")) {
            accountUiUrl = "https://" + accountUiUrl;
        }
        return accountUiUrl + INTERNAL + envId + APPS_STATUS;
    }
}
