/*
 * Runs the AWS-side health checks for a deployment and lists the app ids the accounts service
 * reports as deployed. getHealthCheckStatus calls the validate methods in a fixed order. Each one
 * builds an AppHealthCheckBean with a message and a status text and appends it to the list from
 * getHealthCheckBeanList, so the list's order follows the call order. Outside lookups go through
 * protected one-line methods that a subclass can override: the cloud-mode flag, the S3 bucket
 * probe, queue creation, credential reads and the HTTP call.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
import com.wellato.mobilefabric.cloudqueue.impl.AWSCloudQueue;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.tenant.TenantBean;
import com.solvavo.middleware.utilities.ConfigUtility;
import com.solvavo.middleware.utilities.MiddlewareUtils;
import com.solvavo.middleware.utilities.TenantUtilities;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Health check implementation class to check configuration of AWS Mobile Fabric environment.
 */
public class CloudAppHealthCheck extends AbstractAppHealthCheck {

    private static final Logger LOGGER = Logger.getLogger(CloudAppHealthCheck.class);
    private static final String ENV_CHK_MSG = "Cloud Environment Identification";
    private static final String S3_CHK_MSG = "Access to Deployment Storage";
    private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";
    private static final String INTERNAL = "/api/v1_0/internal/environments/";
    private static final String APPS_STATUS = "/app-ids?status=deployed";

    /**
     * The queue check is skipped when ignoreQueue is true. The device DB and S3 checks run only in
     * single-tenant mode, because they read their settings from tenantBean. The cloud-mode,
     * credential, admin DB, memcache and storage DB checks run on every call.
     */
    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean tenantBean) {
        // Validation of the cloud mode setting
        validatecloudsupportParam();

        if (!ignoreQueue) {
            validateSQSQueueUrl();
        }

        if (!TenantUtilities.isMultiTenant()) {
            // Validation of device DB credentials
            validateKonyDeviceDSCredentials(tenantBean);
            // Validation of Amazon S3 properties
            validateAmazonS3UrlConfig(tenantBean);
        }

        validateAmazonEnvironmentCredentialsParam();

        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");
        validateMemcacheCluster(isAdmin);
        validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");
    }

    /**
     * Method to validate the Cloud mode parameter.
     */
    void validatecloudsupportParam() {
        LOGGER.debug("Validating the cloud related settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(ENV_CHK_MSG);
        // If the cloud-mode lookup throws, the error is logged and the bean is still appended,
        // carrying its message but no status.
        try {
            if (!isAmazonS3Support()) {
                LOGGER.error("FATAL ERROR : CloudMode is NULL/Empty. "
                                + "Please provide CLOUD_MODE=TRUE as -D parameter.");
                healthCheckObj.setHealthStatus("FAILED");
            }
            else {
                LOGGER.debug("SUCCESSFUL : CLOUD_MODE is set to : true");
                healthCheckObj.setHealthStatus("PASSED");
            }
        }
        catch (Exception e) {
            LOGGER.error("Error while checking CLOUD_MODE jvm argument ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);

    }

    protected boolean isAmazonS3Support() {
        return MiddlewareUtils.isAmazonS3Support();
    }

    /**
     * Method to validate the Amazon S3 url that we configured as jvm parameters.
     */
    void validateAmazonS3UrlConfig(TenantBean tenantBean) {
        LOGGER.debug("Validating the Amazon S3 settings");
        // The bucket name is read from the tenant's environment properties under the
        // SERVERAPPS_AMAZON_S3_CONFIG key. A null or whitespace-only value fails the check without
        // any bucket lookup.
        String s3BucketNAme =
                        tenantBean.getEnvProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG
                                        .name());
        LOGGER.debug("Amazon S3 bucket name : " + s3BucketNAme);
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(S3_CHK_MSG);
        if (StringUtils.isBlank(s3BucketNAme)) {
            LOGGER.error("FATAL ERROR : Amazon S3 url is not specified. "
                            + "Please provide -D parameter as "
                            + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
            healthCheckObj.setHealthStatus("FAILED");
        }
        else {
            // Any exception from the bucket lookup is turned into FAILED, so the bean is still
            // appended and the remaining checks still run.
            try {
                if (isS3BucketExist(tenantBean, s3BucketNAme)) {
                    healthCheckObj.setHealthStatus("PASSED");
                }
                else {
                    LOGGER.error("The S3 bucket does not exist ");
                    healthCheckObj.setHealthStatus("FAILED");
                }
            }
            catch (Exception e) {
                healthCheckObj.setHealthStatus("FAILED");
                LOGGER.error("Error while checking S3 buckek health check ", e);
            }

        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Overridable seam around CloudUtils.doesBucketExist. Anything it throws propagates to
     * validateAmazonS3UrlConfig, which records FAILED.
     */
    protected boolean isS3BucketExist(TenantBean tenantBean, String s3BucketNAme)
                    throws Exception {
        return CloudUtils.doesBucketExist(s3BucketNAme, tenantBean);
    }

    /**
     * Helper method to validate the SQS queue URL by pushing a test message to it.
     */
    void validateSQSQueueUrl() {
        LOGGER.debug("Validating the SQS related settings");
        AWSCloudQueue awsSQS;
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        try {
            healthCheckObj.setHealthMessage("Access to Reporting Queue");
            // Unlike the S3 and device DB checks, the queue URL and region come from ConfigUtility
            // rather than from a tenant, which is why this check can run in multi-tenant mode too.
            String sqsQueueUrl =
                            ConfigUtility
                                            .getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL
                                                            .name());
            LOGGER.debug("SQS queue URL : " + sqsQueueUrl);
            if (StringUtils.isNotBlank(sqsQueueUrl)) {
                // The URL is trimmed here because the check above only rejected blank values, so
                // surrounding whitespace would otherwise reach the queue client.
                awsSQS =
                                getCloudQueue(sqsQueueUrl.trim(), ConfigUtility
                                                .getProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.ENV_REGION
                                                                .name()));
                // A real message built by testMsgForQueue is sent. The check passes only if the
                // send returns a non-blank message id; a null or empty id gives FAILED.
                String testMsgForHealthcheck = testMsgForQueue().toString();
                LOGGER.debug("Test message pushing to SQS for healthcheck : " + testMsgForHealthcheck);
                String messageId = awsSQS.sendMessage(testMsgForHealthcheck);
                if (StringUtils.isNotBlank(messageId)) {
                    healthCheckObj.setHealthStatus("PASSED");
                }
                else {
                    healthCheckObj.setHealthStatus("FAILED");
                }
            }
            else {
                LOGGER.error("SQS_QUEUE_URL is not found in the environment configuration ");
                healthCheckObj.setHealthStatus("FAILED : SQS_QUEUE_URL"
                                + " is not configured.");
            }
            LOGGER.debug("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
        }
        catch (Exception ex) {
            LOGGER.error("ERROR:: while queue url look up", ex);
            healthCheckObj.setHealthStatus("FAILED : Connection failed.");
        }
        getHealthCheckBeanList().add(healthCheckObj);

    }

    /**
     * Starts as PASSED and fails only when isEmptyAccessKeyAndSecretKey returns true and the
     * session token is blank. That method returns true when both the access key id and the secret
     * key are non-blank. So a key and secret with no session token gives FAILED, with the message
     * suffixed " (Role)". A missing key or secret, or any non-blank token, leaves PASSED.
     */
    void validateAmazonEnvironmentCredentialsParam() {
        LOGGER.debug("Validating the Environment related settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
        healthCheckObj.setHealthStatus("PASSED");
        if (isEmptyAccessKeyAndSecretKey() && StringUtils.isBlank(getAwsSessionToken())) {
            healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG + " (Role)");
            healthCheckObj.setHealthStatus("FAILED");
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Builds a new queue client on every call, so each run of the queue check uses its own client
     * for the given URL and region.
     */
    protected AWSCloudQueue getCloudQueue(String sqsQueueUrl, String region) {
        return new AWSCloudQueue(sqsQueueUrl, region);

    }

    protected String getAwsSessionToken() {
        return AWSUtils.getAwsSessionToken();
    }

    /**
     * Returns true only when both the access key id and the secret key are non-blank. If either
     * one is null or whitespace, it returns false.
     */
    protected boolean isEmptyAccessKeyAndSecretKey() {
        return (StringUtils.isNotBlank(AWSUtils.getAwsAccessKeyId()) && StringUtils.isNotBlank(AWSUtils
                        .getAwsSecretKey()));
    }

    /**
     * Validates the device DB credentials and connectivity
     */
    protected void validateKonyDeviceDSCredentials(TenantBean tenantBean) {
        LOGGER.debug("Validating the Device DB settings");
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        // The connection string, user name and password are checked in that order. The first blank
        // one appends the bean with its own FAILED text and returns early, skipping the append at
        // the end, so on every path the bean is added once.
        String jdbcDeviceDBConnectionString =
                        tenantBean.getEnvProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name());
        healthCheckObj.setHealthMessage("Access to Device DB");
        try {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
                LOGGER.error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. "
                                + "Please provide -D parameter as "
                                + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name());
                healthCheckObj.setHealthStatus("FAILED : DEVICEDB CONNECTION STRING Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            }
            LOGGER.debug("SUCCESSFUL : JDBC DeviceDB Connection String is : " + jdbcDeviceDBConnectionString);
            // The password is read before the user name but checked after it, so a missing user
            // name is the failure reported even when the password is also missing.
            String rdsPassword =
                            tenantBean.getEnvProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD
                                            .name());
            String rdsUserName =
                            tenantBean.getEnvProperty(AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER
                                            .name());
            if (StringUtils.isBlank(rdsUserName)) {
                LOGGER.error("FATAL ERROR : Amazon RDS Username is NULL. "
                                + "Please provide -D parameter as "
                                + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
                healthCheckObj.setHealthStatus("FAILED : DEVICEDB USERNAME Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            }
            if (StringUtils.isBlank(rdsPassword)) {
                LOGGER.error("FATAL ERROR : Amazon RDS Password is NULL. "
                                + "Please provide -D parameter as "
                                + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
                healthCheckObj.setHealthStatus("FAILED : DEVICEDB PASSWORD Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            }
            // The bean reports whatever status text validateDSConnection returns, not a fixed
            // PASSED or FAILED.
            String status = validateDSConnection(jdbcDeviceDBConnectionString, "Access to Device DB");
            healthCheckObj.setHealthStatus(status);
        }
        catch (Exception e) {
            healthCheckObj.setHealthStatus("FAILED While validating DB connection");
            LOGGER.error("Error while validating device DB jvm arguments ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);

    }

    /**
     * Asks the accounts service for the app ids deployed in the tenant's environment and wraps
     * each id in an AppVersion with a null version. A blank response yields an empty set, and the
     * returned set is never null.
     */
    @Override
    public Set<AppVersion> getDeployedApps(TenantBean tenantBean) {
        // fetch the deployed apps from the accounts service.
        LOGGER.debug("Finding the deployed apps in cloud");
        Set<AppVersion> appIdSet = new HashSet<AppVersion>();
        // With a null tenantBean, both the base URL and the environment id stay null, and the
        // concatenation below writes each as the text "null" in the request URL.
        String accountUIurl = (tenantBean != null) ? tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_UI_BASE_URL.name()) : null;
        String envId =  (tenantBean != null) ? tenantBean.getEnvProperty(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name()) : null;
        if (StringUtils.isNotBlank(accountUIurl) && !accountUIurl.startsWith("http") && !accountUIurl.startsWith("https")){
            accountUIurl = "https://" + accountUIurl;
        }
        // The path is the base URL, then /api/v1_0/internal/environments/, the environment id and
        // /app-ids?status=deployed. For example, environment id e1 yields
        // .../environments/e1/app-ids?status=deployed.
        String appStatusURL = accountUIurl + INTERNAL + envId + APPS_STATUS;
        HttpGet get = new HttpGet(appStatusURL);
        String deployedApps = executeHttpClient(get);
        if (StringUtils.isNotBlank(deployedApps)) {
            try {
                // The response must be a JSON array whose elements are read as strings. A body
                // that is not an array, or an element that getString rejects, logs the
                // JSONException and keeps the ids added before it.
                JSONArray jsonArray = new JSONArray(deployedApps);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String appId = jsonArray.getString(i);
                    appIdSet.add(new AppVersion(appId, null));
                }
            }
            catch (JSONException e) {
                LOGGER.error("Exception while fetching the Deployed Apps from Accounts",e);
            }
        }
        return appIdSet;
    }

    /**
     * Overridable hook around HttpMethodUtils.executeHttpClient, passing null as its second
     * argument. The string it returns is what getDeployedApps parses as the app id list.
     */
    protected String executeHttpClient(HttpGet get) {
        return HttpMethodUtils.executeHttpClient(get, null);
    }
}
