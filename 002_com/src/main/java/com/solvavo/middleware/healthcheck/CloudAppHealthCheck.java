/*
 * Runs the cloud deployment's health checks, each building one AppHealthCheckBean with a fixed
 * message and a status, then appending it to the shared list from getHealthCheckBeanList().
 * getHealthCheckStatus sets the order: cloud mode flag, optional reporting queue probe, device DB
 * and S3 bucket only in single-tenant mode, AWS credentials, then the inherited admin DB, cache
 * and storage DB checks. External calls such as the S3 lookup, queue creation, AWS credential
 * reads and the HTTP GET sit behind protected methods that subclasses can override.
 * getDeployedApps separately asks the accounts service for deployed app ids over HTTP.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.cache.director.CacheDirector;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.common.S3Config;
import com.solvavo.middleware.environment.EnvironmentProperties;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class CloudAppHealthCheck extends AbstractAppHealthCheck {
    private static final Logger LOGGER = LogManager.getLogger(CloudAppHealthCheck.class);
    private static final String ENV_CHK_MSG = "Cloud Environment Identification";
    private static final String S3_CHK_MSG = "Access to Deployment Storage";
    private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";
    /**
     * Joined in getDeployedApps as base URL + INTERNAL + environment id + APPS_STATUS.
     */
    private static final String INTERNAL = "/api/v1_0/internal/environments/";
    private static final String APPS_STATUS = "/app-ids?status=deployed";


    /**
     * ignoreQueue skips the queue probe, which really sends a message. Multi-tenant setups skip
     * the per-tenant device DB and S3 checks. The beans are appended in call order, so the list
     * order follows the order of these calls.
     */
    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean, CacheDirector cacheDirector) {
        validatecloudsupportParam();

        if (!ignoreQueue) {
            validateSQSQueueUrl();
        }
        if (!TenantUtilities.isMultiTenant()) {
            validateKonyDeviceDSCredentials(tenantBean);
            validateAmazonS3UrlConfig(tenantBean);
        }
        validateAmazonEnvironmentCredentialsParam();
        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");
        validateCache(isAdmin, tenantBean, cacheDirector);
        validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");
    }

    /**
     * Adds one bean stating whether cloud mode (S3 support) is on, as decided by
     * MiddlewareUtils.isAmazonS3Support.
     */
    void validatecloudsupportParam() {
        LOGGER.debug("Validating the cloud related settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(ENV_CHK_MSG);
        try {
            if (!isAmazonS3Support()) {
                LOGGER.error(
                        "FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
                healthCheckObj.setHealthStatus(ERROR);
            } else {
                LOGGER.debug("SUCCESSFUL : CLOUD_MODE is set to : true");
                healthCheckObj.setHealthStatus(SUCCESS);
            }
        } catch (Exception e) {
            LOGGER.error("Error while checking CLOUD_MODE jvm argument ", e);
        }

        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Overridable hook around the static cloud-mode check.
     */
    protected boolean isAmazonS3Support() {
        return MiddlewareUtils.isAmazonS3Support();
    }

    /**
     * The bucket name comes from the tenant's environment properties. A blank name fails without
     * any network call. Otherwise the bucket lookup decides the status, and any exception it
     * throws is recorded as FAILED rather than rethrown.
     */
    void validateAmazonS3UrlConfig(TenantBean<AppCache> tenantBean) {
        LOGGER.debug("Validating the Amazon S3 settings");

        final String s3BucketName = tenantBean.getEnvProperty(S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
        LOGGER.debug("Amazon S3 bucket name : {}",s3BucketName);

        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(S3_CHK_MSG);
        if (StringUtils.isBlank(s3BucketName)) {
            LOGGER.error(
                    "FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as {}",
                    S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
            healthCheckObj.setHealthStatus(ERROR);
        } else {
            try {
                if (isS3BucketExist(tenantBean, s3BucketName)) {
                    healthCheckObj.setHealthStatus(SUCCESS);
                } else {
                    LOGGER.error("The S3 bucket does not exist ");
                    healthCheckObj.setHealthStatus(ERROR);
                }
            } catch (Exception e) {
                healthCheckObj.setHealthStatus(ERROR);
                LOGGER.error("Error while checking S3 buckek health check ", e);
            }
        }

        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected boolean isS3BucketExist(TenantBean<AppCache> tenantBean, String bucketName) throws Exception {
        return CloudUtils.doesBucketExist(bucketName, tenantBean);
    }

    /**
     * Probes the reporting queue end to end by sending testMsgForQueue() to the SQS URL taken from
     * global configuration, not from tenant properties. A non-blank message id means PASSED. A
     * missing URL or an exception gives FAILED with a reason appended. The bean is added after the
     * try block, so it is appended on every path.
     */
    void validateSQSQueueUrl() {
        LOGGER.debug("Validating the SQS related settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        try {
            healthCheckObj.setHealthMessage("Access to Reporting Queue");
            final String sqsQueueUrl = ConfigUtility.getProperty(S3Config.SQS_QUEUE_URL.name());
            LOGGER.debug("SQS queue URL : " + sqsQueueUrl);
            if (StringUtils.isNotBlank(sqsQueueUrl)) {
                // Trimmed so that whitespace around the configured URL does not reach the queue
                // client.
                AWSCloudQueue cloudQueue = getCloudQueue(sqsQueueUrl.trim());
                String testMsgForHealthcheck = testMsgForQueue().toString();
                LOGGER.debug("Test message pushing to SQS for healthcheck : {}", testMsgForHealthcheck);
                final String messageId = cloudQueue.sendMessage(testMsgForHealthcheck);
                if (StringUtils.isNotBlank(messageId)) {
                    healthCheckObj.setHealthStatus(SUCCESS);
                } else {
                    healthCheckObj.setHealthStatus(ERROR);
                }
            } else {
                LOGGER.error("SQS_QUEUE_URL is not found in the environment configuration ");
                healthCheckObj.setHealthStatus(ERROR + " : SQS_QUEUE_URL is not configured.");
            }
            LOGGER.debug("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
        } catch (Exception ex) {
            LOGGER.error("ERROR:: while queue url look up", ex);
            healthCheckObj.setHealthStatus(ERROR + " : Connection failed.");
        }

        getHealthCheckBeanList().add(healthCheckObj);
    }

	/**
	 * The status starts as PASSED and can only be downgraded; on failure the message also gets a "
	 * (Role)" suffix.
	 */
	void validateAmazonEnvironmentCredentialsParam() {
		LOGGER.debug("Validating the Environment related settings");
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
		healthCheckObj.setHealthStatus(SUCCESS);

		if (isEmptyAccessKeyAndSecretKey() && StringUtils.isBlank(getAwsSessionToken())) {
			healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG + " (Role)");
			healthCheckObj.setHealthStatus(ERROR);
		}

		getHealthCheckBeanList().add(healthCheckObj);
	}

    /**
     * Builds a new queue client for each probe.
     */
    protected AWSCloudQueue getCloudQueue(String sqsQueueUrl) {
        return new AWSCloudQueue(sqsQueueUrl);
    }

    protected String getAwsSessionToken() {
        return AWSUtils.getAwsSessionToken();
    }

    protected boolean isEmptyAccessKeyAndSecretKey() {
        return StringUtils.isNotBlank(AWSUtils.getAwsAccessKeyId())
                && StringUtils.isNotBlank(AWSUtils.getAwsSecretKey());
    }

    /**
     * Checks the device DB settings in order: connection string, user name, password, then a live
     * connection through the inherited validateDSConnection. Each missing value appends the bean
     * with its own FAILED reason and returns at once. The exception path and the normal path both
     * reach the final add, so each call appends exactly one bean.
     */
    protected void validateKonyDeviceDSCredentials(TenantBean<AppCache> tenantBean) {
        LOGGER.debug("Validating the Device DB settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        final String jdbcDeviceDBConnectionString = tenantBean.getEnvProperty(S3Config.KONY_DEVICEDB_DS.name());
        healthCheckObj.setHealthMessage("Access to Device DB");
        try {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
                LOGGER.error(
                        "FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as {}",
                        S3Config.KONY_DEVICEDB_DS.name());
                healthCheckObj.setHealthStatus(ERROR + " : DEVICEDB CONNECTION STRING Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            } else {
                LOGGER.debug("SUCCESSFUL : JDBC DeviceDB Connection String is : {}",jdbcDeviceDBConnectionString);
            }
            final String rdsPassword = tenantBean.getEnvProperty(S3Config.JDBC_DEVICEDB_PASSWORD.name());
            final String rdsUserName = tenantBean.getEnvProperty(S3Config.JDBC_DEVICEDB_USER.name());

            if (StringUtils.isBlank(rdsUserName)) {
                LOGGER.error(
                        "FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as {}",
                        S3Config.JDBC_DEVICEDB_USER.name());
                healthCheckObj.setHealthStatus(ERROR + " : DEVICEDB USERNAME Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            } else if (StringUtils.isBlank(rdsPassword)) {
                LOGGER.error(
                        "FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as {}",
                        S3Config.JDBC_DEVICEDB_PASSWORD.name());
                healthCheckObj.setHealthStatus(ERROR + " : DEVICEDB PASSWORD Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            }

            // The returned string becomes the status unchanged, so its wording comes from
            // validateDSConnection.
            String status = validateDSConnection(jdbcDeviceDBConnectionString, "Access to Device DB");
            healthCheckObj.setHealthStatus(status);
        } catch (Exception e) {
            healthCheckObj.setHealthStatus("FAILED While validating DB connection");
            LOGGER.error("Error while validating device DB jvm arguments ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Builds the URL from the tenant's accounts UI base URL and environment id, fetches it, and
     * expects a JSON array of app id strings. Each id becomes an AppVersion with a null version. A
     * blank response gives an empty set. If parsing or reading an element fails, the exception is
     * logged and the ids read so far are returned.
     */
    @Override
    public Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean) {
        LOGGER.debug("Finding the deployed apps in cloud");
        Set<AppVersion> appIdSet = new HashSet<>();
        String accountUIurl = tenantBean != null ? tenantBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_UI_BASE_URL.name()): null;
        String envId = tenantBean != null ? tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name()): null;
        if(StringUtils.isNotBlank(accountUIurl) && !accountUIurl.startsWith("http") && !accountUIurl.startsWith("https")) {
            accountUIurl = "https://"+accountUIurl;
        }
        final String appStatusURL = accountUIurl+INTERNAL+envId+APPS_STATUS;
        HttpGet get = new HttpGet(appStatusURL);
        String deployedApps = executeHttpClient(get);
        if(StringUtils.isNotBlank(deployedApps)){
            try {
                JSONArray jsonArray = new JSONArray(deployedApps);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String appId = jsonArray.getString(i);
                    appIdSet.add(new AppVersion(appId, null));
                }
            } catch (JSONException e) {
                LOGGER.error("Exception while fetching the Deployed Apps from Accounts", e);
            }
        }
        return appIdSet;
    }

    /**
     * Overridable hook over HttpMethodUtils.executeHttpClient, passing null as its second
     * argument.
     */
    protected String executeHttpClient(HttpGet get) {
        return HttpMethodUtils.executeHttpClient(get, null);
    }


}
