/*
 * Runs the cloud deployment's health checks and lists the apps deployed in its environment.
 * getHealthCheckStatus calls the validate methods in a fixed order. Each check builds one
 * AppHealthCheckBean with a message and a status string such as PASSED or FAILED, then appends it
 * to the shared list from getHealthCheckBeanList, so the list order follows the call order. Calls
 * to static AWS, S3, SQS and HTTP utilities go through protected one-line methods that a subclass
 * can override. getDeployedApps asks the account service over HTTP for the tenant environment's
 * deployed app ids and returns them as a set.
 */
package com.solvavo.middleware.healthcheck;

import com.wellato.mobilefabric.amazonaws.AWSUtils;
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
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class CloudAppHealthCheck extends AbstractAppHealthCheck {

	private static final Logger LOGGER = Logger.getLogger(CloudAppHealthCheck.class);
	/**
	 * Labels used as the health message of the matching checks; the credentials label gets "
	 * (Role)" appended when that check fails.
	 */
	private static final String ENV_CHK_MSG = "Cloud Environment Identification";
	private static final String S3_CHK_MSG = "Access to Deployment Storage";
	private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";
	/**
	 * INTERNAL and APPS_STATUS sit on either side of the environment id in getDeployedApps, giving
	 * base URL + INTERNAL + envId + APPS_STATUS.
	 */
	private static final String INTERNAL = "/api/v1_0/internal/environments/";
	private static final String APPS_STATUS = "/app-ids?status=deployed";
	
	@Override
	public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue, TenantBean<AppCache> tenantBean) {
		// Called before any flag is looked at, so the environment identification entry is the
		// first one this method adds to the list.
		validatecloudsupportParam();
		// Streaming AWS SQS with MF
		if (!ignoreQueue) {
			validateSQSQueueUrl();
		}
		if (!TenantUtilities.isMultiTenant()) {
			// Device DB connection, checked only in single-tenant mode
			validateKonyDeviceDSCredentials(tenantBean);
			// S3 bucket config and access to the bucket, checked only in single-tenant mode
			validateAmazonS3UrlConfig(tenantBean);
		}
		// Security Credential Validation
		validateAmazonEnvironmentCredentialsParam();
		// Access To Admin Data Source
		validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB", "Admin Data Source");
		// MemCacheUrl health check
		validateMemcacheCluster(isAdmin);
		// Access to the storage data source
		validateAccessToStorageDataSource("Access to Storage DB", "Storage Data Source");
	}
	
	/**
	 * Records PASSED when isAmazonS3Support returns true and FAILED when it returns false; if that
	 * call throws, the bean is still added, but with no status set.
	 */
	void validatecloudsupportParam() {
		LOGGER.debug("Validating the cloud related settings");
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(ENV_CHK_MSG);
		try {

			if (!isAmazonS3Support()) {
				LOGGER.error("FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
				healthCheckObj.setHealthStatus("FAILED");
			} else  {
				
				LOGGER.debug("SUCCESSFUL : CLOUD_MODE is set to : true");
				healthCheckObj.setHealthStatus("PASSED");
			}
		} catch (Exception e) {
			LOGGER.error("Error while checking CLOUD_MODE jvm argument ", e);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
	
	/**
	 * Overridable hook around MiddlewareUtils.isAmazonS3Support, which validatecloudsupportParam
	 * relies on.
	 */
	protected boolean isAmazonS3Support() {
		return MiddlewareUtils.isAmazonS3Support();
	}
	
	void validateAmazonS3UrlConfig(TenantBean<AppCache> tenantBean) {
		LOGGER.debug("Validating the Amazon S3 settings");
		// The bucket name comes from the tenant's environment properties, unlike the SQS URL,
		// which is read through ConfigUtility.
		String s3BucketName = tenantBean.getEnvProperty(S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
		LOGGER.debug("Amazon S3 bucket name : " + s3BucketName);

		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(S3_CHK_MSG);

		// A blank name fails without contacting storage; otherwise the existence check decides,
		// and any exception it throws also yields FAILED.
		if (StringUtils.isBlank(s3BucketName)) {
			LOGGER.error("FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as "
					+ S3Config.SERVERAPPS_AMAZON_S3_CONFIG.name());
			healthCheckObj.setHealthStatus("FAILED");
		} else {
			try {
				if (isS3BucketExist(tenantBean, s3BucketName)) {
					healthCheckObj.setHealthStatus("PASSED");
				} else {
					LOGGER.error("The S3 bucket does not exist ");
					healthCheckObj.setHealthStatus("FAILED");
				}
			} catch (Exception e) {
				healthCheckObj.setHealthStatus("FAILED");
				LOGGER.error("Error while checking S3 buckek health check ", e);
			}
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}

	protected boolean isS3BucketExist(TenantBean<AppCache> tenantBean, String bucketName) throws Exception {
		return CloudUtils.doesBucketExist(bucketName, tenantBean);
	}
	
	/**
	 * Tests the queue by sending a real test message built by testMsgForQueue; the URL comes from
	 * global configuration and is trimmed before the queue object is created.
	 */
	void validateSQSQueueUrl() {
		LOGGER.debug("Validating the SQS related settings");
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		try {
			healthCheckObj.setHealthMessage("Access to Reporting Queue");
			String sqsQueueUrl = ConfigUtility.getProperty(S3Config.SQS_QUEUE_URL.name());
			LOGGER.debug("SQS queue URL : " + sqsQueueUrl);
			if (StringUtils.isNotBlank(sqsQueueUrl)) {
				AWSCloudQueue cloudQueue = getCloudQueue(sqsQueueUrl.trim());
				String testMsgForHealthcheck = testMsgForQueue().toString();
				LOGGER.debug("Test message pushing to SQS for healthcheck : " + testMsgForHealthcheck);
				String messageId = cloudQueue.sendMessage(testMsgForHealthcheck);
				// A non-blank message id from sendMessage is the only sign of delivery that is
				// checked; a blank one records a plain FAILED.
				if (StringUtils.isNotBlank(messageId)) {
					healthCheckObj.setHealthStatus("PASSED");
				} else {
					healthCheckObj.setHealthStatus("FAILED");
				}
			} else {
				LOGGER.error("SQS_QUEUE_URL is not found in the environment configuration ");
				// Missing configuration and connection errors each get their own status text, so
				// they can be told apart from a plain FAILED.
				healthCheckObj.setHealthStatus("FAILED : SQS_QUEUE_URL is not configured.");
			}
			LOGGER.debug("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
		} catch (Exception ex) {
			LOGGER.error("ERROR:: while queue url look up", ex);
			healthCheckObj.setHealthStatus("FAILED : Connection failed.");
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
	
	void validateAmazonEnvironmentCredentialsParam() {

		LOGGER.debug("Validating the Environment related settings");
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
		// The bean starts as PASSED and is switched to FAILED, with " (Role)" added to its
		// message, only when isEmptyAccessKeyAndSecretKey returns true and the session token is
		// blank.
		healthCheckObj.setHealthStatus("PASSED");

		if (isEmptyAccessKeyAndSecretKey() && StringUtils.isBlank(getAwsSessionToken())) {
			healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG + " (Role)");
			healthCheckObj.setHealthStatus("FAILED");
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
	
	protected AWSCloudQueue getCloudQueue(String sqsQueueUrl) {
		return new AWSCloudQueue(sqsQueueUrl);
	}

	protected String getAwsSessionToken() {
		return AWSUtils.getAwsSessionToken();
	}

	protected boolean isEmptyAccessKeyAndSecretKey() {
		// Returns true only when the access key id and the secret key are both non-blank.
		return StringUtils.isNotBlank(AWSUtils.getAwsAccessKeyId()) && StringUtils.isNotBlank(AWSUtils.getAwsSecretKey());
	}
	
	/**
	 * Checks the connection string, then the user name, then the password, and only then opens a
	 * real connection. Each early return adds the bean itself, because the add at the end of the
	 * method is skipped on those paths.
	 */
	protected void validateKonyDeviceDSCredentials(TenantBean<AppCache> tenantBean) {

		LOGGER.debug("Validating the Device DB settings");
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
		String jdbcDeviceDBConnectionString = tenantBean.getEnvProperty(S3Config.KONY_DEVICEDB_DS.name());
		healthCheckObj.setHealthMessage("Access to Device DB");
		try {
			if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {

				LOGGER.error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as " + S3Config.KONY_DEVICEDB_DS.name());
				healthCheckObj.setHealthStatus("FAILED : DEVICEDB CONNECTION STRING Missed");
				getHealthCheckBeanList().add(healthCheckObj);
				return;

			} else {

				LOGGER.debug("SUCCESSFUL : JDBC DeviceDB Connection String is : " + jdbcDeviceDBConnectionString);
				
			}

			String rdsPassword = tenantBean.getEnvProperty(S3Config.JDBC_DEVICEDB_PASSWORD.name());
			String rdsUserName = tenantBean.getEnvProperty(S3Config.JDBC_DEVICEDB_USER.name());

			// The user name is checked before the password, so when both are blank the status
			// names only the user name.
			if (StringUtils.isBlank(rdsUserName)) {

				LOGGER.error("FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as "
						+ S3Config.JDBC_DEVICEDB_USER.name());
				healthCheckObj.setHealthStatus("FAILED : DEVICEDB USERNAME Missed");
				getHealthCheckBeanList().add(healthCheckObj);
				return;

			} else if (StringUtils.isBlank(rdsPassword)) {
				
				LOGGER.error("FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as "
						+ S3Config.JDBC_DEVICEDB_PASSWORD.name());
				healthCheckObj.setHealthStatus("FAILED : DEVICEDB PASSWORD Missed");
				getHealthCheckBeanList().add(healthCheckObj);
				return;

			}
			// Whatever string validateDSConnection returns becomes the status unchanged.
			String status = validateDSConnection(jdbcDeviceDBConnectionString, "Access to Device DB");
			healthCheckObj.setHealthStatus(status);
			
		} catch (Exception e) {
			healthCheckObj.setHealthStatus("FAILED While validating DB connection");
			LOGGER.error("Error while validating device DB jvm arguments ", e);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
	
	@Override
	public Set<AppVersion> getDeployedApps(TenantBean<AppCache> tenantBean) {
		LOGGER.debug("Finding the deployed apps in cloud");
		Set<AppVersion> appIdSet = new HashSet<AppVersion>();
		String accountUIurl = tenantBean != null
				? tenantBean.getEnvProperty(EnvironmentProperties.KONY_ACCOUNT_UI_BASE_URL.name())
				: null;
		String envId = tenantBean != null ? tenantBean.getEnvProperty(EnvironmentProperties.ENVIRONMENT_ID.name())
				: null;
		if (StringUtils.isNotBlank(accountUIurl) && !accountUIurl.startsWith("http")
				&& !accountUIurl.startsWith("https")) {
			accountUIurl = "https://" + accountUIurl;
		}
		String appStatusURL = accountUIurl + INTERNAL + envId + APPS_STATUS;
		HttpGet get = new HttpGet(appStatusURL);
		// The request runs through the overridable executeHttpClient; a blank response leaves the
		// returned set empty.
		String deployedApps = executeHttpClient(get);
		if (StringUtils.isNotBlank(deployedApps)) {
			try {
				// The body is read as a JSON array; each element becomes an AppVersion with a null
				// version. On a JSONException the error is logged and any ids added before it are
				// still returned.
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

	protected String executeHttpClient(HttpGet get) {
		// Overridable hook that passes null as the second argument to
		// HttpMethodUtils.executeHttpClient.
		return HttpMethodUtils.executeHttpClient(get, null);
	}
}
