/*
 * Runs a fixed set of deployment health checks and reports each one as a labelled pass/fail bean.
 * getHealthMessage clears messageList and calls returnHealth, which runs six checks in turn: the
 * cloud-mode flag, a test send to the SQS queue, presence of the AWS key pair, an S3 listing,
 * device DB settings plus a JNDI connection, and a cache write/read/delete round trip. Each check
 * builds a fresh bean in the shared healthCheckObj field and appends it to messageList, so calls
 * on one instance share that state. adminHealthCheck then folds such a list into a label-to-status
 * map and one overall flag. versionSplit and main parse a manifest-style version string apart from
 * the checks.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment.S3_CONFIG_ENUM;
import com.solvavo.middleware.healthcheck.AppHealthCheckBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AppHealthCheck {

	private static final Logger logger = Logger.getLogger(AppHealthCheck.class);
	/**
	 * Read once when the class loads, so changing the log level at runtime does not turn this
	 * class's debug messages on or off.
	 */
	private static boolean isDebug = logger.isDebugEnabled();

	/**
	 * The same list object is reused across calls: getHealthMessage clears and refills it and then
	 * returns it, so a list a caller kept from an earlier call is emptied and refilled by the next
	 * call.
	 */
	private List<AppHealthCheckBean> messageList = new ArrayList<AppHealthCheckBean>();

	private static final String ENV_CHK_MSG = "Cloud Environment Identification";
	private static final String S3_CHK_MSG = "Access to Deployment Storage";
	private static final String SQS_CHK_MSG = "Access to Reporting Queue";
	private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";
	private static final String CACHE_CHK_MSG = "Access to Cache";
	private static final String DEVICE_DB_CHK_MSG = "Access to Device DB";

	/**
	 * validateRDSConnection looks up this name. The device DB connection comes from this container
	 * data source, not from the connection string, user or password that AmazonRDSCredentials
	 * reads.
	 */
	private static final String DEVICE_DB_JNDI_NAME = "java:comp/env/jdbc/KDCDB";

	private static final String MID_LIB_VESION = "MiddlewareLibVersion:";
	private static final String THR_LIB_VESION = "ThirdPartyLibVersion:";
	private static final String THIN_LIB_VESION = "MobileWebLibVersion:";
	private static final String KEY_THIN_LIB_VERSION = "thin client version";
	private static final String KEY_THR_LIB_VESION = "third party jars version";
	private static final String KEY_MID_LIB_VESION = "middleware version";

	private static final String WEB_DIR = "/WEB-INF";
	private static final String META_DIR = "META-INF";
	private static final String MANIFEST_FILE = "/MANIFEST.MF";

	private static final String VERSION_SPLI_KEY = "IsThirdPartyLibIncluded";

	private static final String MSG_TYPE = "msgtype";
	private static final String MSG_TEXT = "No-Op";
	private static final String SRC = "source";
	private static final String SERVER_HC_STR = "konyserver-healthcheck";
	
    /**
     * Passing checks carry exactly this value. Failing checks start with the FAILED value and may
     * add a suffix, e.g. "FAILED: Connection failed.", and adminHealthCheck counts any status that
     * is not a prefix of the passing value as a failure.
     */
    public static final String error = "FAILED";
    public static final String success = "PASSED";

	/**
	 * Holds the bean for the check that is running now. Every check replaces it with a new bean
	 * before filling it, so a bean already added to messageList is not changed by later checks.
	 */
	AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();

	/**
	 * This order fixes the order of beans in messageList: environment, queue, credentials,
	 * storage, device DB, cache. Each check appends one bean when it finishes normally.
	 */
	private void returnHealth() {

		cloudsupportParam();

		getSQSQueueUrl();

		AmazonEnvironmentCredentialsParam();

		AmazonS3UrlConfig();

		AmazonRDSCredentials();

		getMemcacheCluster();

	}

	/**
	 * Looks only at the cloud-mode flag that MiddlewareUtils reports. No remote call is made, and
	 * the result decides PASSED or FAILED on its own.
	 */
	private void cloudsupportParam() {
		healthCheckObj = new AppHealthCheckBean();
		boolean cloudsupport = MiddlewareUtils.isAmazonS3Support();
		healthCheckObj.setHealthMessage(ENV_CHK_MSG);
		try {
			if (!cloudsupport) {
				logger.error("FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
				healthCheckObj.setHealthStatus(error);
			} else {
				if (isDebug) logger.debug("SUCCESSFUL : CLOUD_MODE is set to : " + cloudsupport);
				healthCheckObj.setHealthStatus(success);
			}

		} catch (Exception e) {
			logger.error("Error while checking CLOUD_MODE jvm argument ", e);
		}

		messageList.add(healthCheckObj);
	}

	/**
	 * Passes only when the configured S3 location is non-blank and listing its root folders
	 * through the shared S3 client finishes without throwing. The folders that come back are not
	 * inspected.
	 */
	private void AmazonS3UrlConfig() {
		String s3Url = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG
						.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(S3_CHK_MSG);
		// Null values and whitespace-only values get different log messages but the same plain
		// FAILED status.
		if (s3Url == null) {
			logger.error("FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as "
					+ S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
			healthCheckObj.setHealthStatus(error);
		} else if (s3Url.trim().length() == 0) {
			logger.error("FATAL ERROR : Amazon S3 url is empty. Please provide S3 Url as "
					+ S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
			healthCheckObj.setHealthStatus(error);
		} else {
			if (isDebug) logger.debug("SUCCESSFUL : Amazon S3 url is : " + s3Url);
			AmazonS3Client amzonS3client = CloudUtils.getAmazonS3Client();
			try {
				LoadApplications.getS3RootFolders(amzonS3client, s3Url);
				healthCheckObj.setHealthStatus(success);
			} catch (Exception e) {
				healthCheckObj.setHealthStatus(error);
				logger.error("error while checking S3 buckek health check ", e);
			}
		}
		messageList.add(healthCheckObj);
	}

	/**
	 * Proves queue access by really sending a small JSON message to the configured queue, so every
	 * run of the health check leaves one message there.
	 */
	private void getSQSQueueUrl() {
		String sqsQueueUrl = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(SQS_CHK_MSG);
		try {
			if (sqsQueueUrl == null) {
				logger.error("FATAL ERROR : SQS queue Url is NULL. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
				healthCheckObj.setHealthStatus(error);
			} else if (sqsQueueUrl.trim().length() == 0) {
				logger.error("FATAL ERROR : SQS queue Url is empty. Please provide Queue Url as "
						+ S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
				healthCheckObj.setHealthStatus(error);
			} else {
				// Trimmed so that whitespace around the configured value does not end up in the
				// request URL.
				sqsQueueUrl = sqsQueueUrl.trim();
				if (isDebug) logger.debug("SQS queue Url is : " + sqsQueueUrl);
				AmazonSQSAsync sqsClient = CloudUtils.getSQSInstance();
				if (sqsClient != null) {
					try {
						// The payload carries the no-op message type, a source marker and a UTC
						// timestamp from CloudUtils.getDateUTCString(null).
						JSONObject json = new JSONObject();
						json.put(MSG_TYPE, MSG_TEXT);
						json.put(SRC, SERVER_HC_STR);
						json.put("ts", CloudUtils.getDateUTCString(null));
						if (isDebug) logger.debug("JSON str pushing into sqs " + json);
						if (isDebug) logger.debug("Sending a message to ServerConsoleQueue.\n");
						SendMessageResult msgResult = sqsClient
								.sendMessage(new SendMessageRequest(sqsQueueUrl,
										json.toString()));
						String ackMsgId = msgResult.getMessageId();
						// A pass needs a non-blank message id from the service. A blank id gives
						// plain FAILED even though no exception was thrown.
						if (StringUtils.isNotBlank(ackMsgId)) {
							healthCheckObj.setHealthStatus(success);
						} else {
							healthCheckObj.setHealthStatus(error);
						}
						if (isDebug) logger.debug("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
					} catch (AmazonServiceException ase) {
						// Rejections from the service and client-side or network errors get
						// different suffixes after FAILED, so the status text shows which side
						// failed.
						logger.error("Caught an AmazonServiceException, which means your request made it "
								+ "to Amazon SQS, but was rejected with an error response"
								+ " for some reason.");
						healthCheckObj
								.setHealthStatus(error+": Access denied while push to SQS.");

					} catch (AmazonClientException ace) {
						logger.error(
								"Caught an AmazonClientException, which means the client encountered "
										+ "a serious internal problem while trying to communicate with SQS, such as not "
										+ "being able to access the network.",
								ace);
						healthCheckObj
								.setHealthStatus(error+": Connection failed.");
					} catch (Exception ex) {
						logger.error(
								"ERROR:: while queue url look up", ex);
						healthCheckObj
								.setHealthStatus(error+": Connection failed.");
					}
				} else {
					if (healthCheckObj.getHealthStatus() == null) {
						healthCheckObj.setHealthStatus(error+": Connection failed.");
						logger.error("FATAL ERROR : Amazon SQS Client is null. Cannot check for SQS queue Url Property");
					}
				}

			}

		} catch (Exception ex) {
			logger.error(
					"ERROR:: while queue url look up", ex);
		}
		messageList.add(healthCheckObj);
	}

	/**
	 * Checks only that both the access key id and the secret key are set and non-blank; no call is
	 * made with them. Every failing branch adds its bean and returns, so exactly one bean is added
	 * on each path.
	 */
	private void AmazonEnvironmentCredentialsParam() {
		String accessKeyID = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID.name());
		String secretKey = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
		if (accessKeyID == null) {
			logger.error("FATAL ERROR : Elastic Beanstalk environment AccessKeyID is NULL. Please provide Access key as "
					+ S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID.name());
			healthCheckObj.setHealthStatus(error);
			messageList.add(healthCheckObj);
			return;
		} else if (accessKeyID.trim().length() == 0) {
			logger.error("FATAL ERROR : Elastic Beanstalk environment AccessKey is empty. Please provide Access key as "
					+ S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID.name());
			healthCheckObj.setHealthStatus(error);
			messageList.add(healthCheckObj);
			return;
		}

		// This is set as soon as the key id is present and can still be overwritten. Example: key
		// id "x" with a blank secret is set to PASSED here, then changed to FAILED and added
		// before the return.
		healthCheckObj.setHealthStatus(success);
		if (secretKey == null) {
			logger.error("FATAL ERROR : Elastic Beanstalk environment SecretKey is NULL. Please provide Secret key under "
					+ S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
			healthCheckObj.setHealthStatus(error);
			messageList.add(healthCheckObj);
			return;
		} else if (secretKey.trim().length() == 0) {
			logger.error("FATAL ERROR : Elastic Beanstalk environment SecretKey is empty. Please provide Secret key value as "
					+ S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
			healthCheckObj.setHealthStatus(error);
			messageList.add(healthCheckObj);
			return;
		}
		healthCheckObj.setHealthStatus(success);
		messageList.add(healthCheckObj);
	}

	/**
	 * Checks the cache through MemCacheWrapper's instance by storing, reading and deleting the key
	 * "test". The cluster setting is only checked for presence first.
	 */
	private void getMemcacheCluster() {
		String memCache = EnvironmentFactory.getEnvironment()
				.getMemcacheCluster(); //Getting value of MEMCACHE_CLUSTER jvm argument
		healthCheckObj = new AppHealthCheckBean();
		MemCacheWrapper memCacheWrapper = null;
		healthCheckObj.setHealthMessage(CACHE_CHK_MSG);
		try {
			if (memCache == null) {
				logger.error("FATAL ERROR : Amazon Memcache Cluster is NULL. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
				healthCheckObj.setHealthStatus(error);
			} else if (memCache.trim().length() == 0) {
				logger.error("FATAL ERROR : Amazon Memcache Cluster is empty. Please provide Memcache Cluster value as "
						+ S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
				healthCheckObj.setHealthStatus(error);
			} else {

				memCacheWrapper = MemCacheWrapper.getInstance();
				String value = null;
				boolean insertFalg = false;
				if (memCacheWrapper != null) {
					String testVal = "testing to insert/retrive and delete message";
					// The read happens only if the store reports success. The third argument is
					// passed straight to the wrapper.
					insertFalg = memCacheWrapper.store("test", testVal, 0); // Inserting test value to memcache and checking insertion was success
					
					if (insertFalg) { //If Insertion is success then trying to retriving the value from memcache
						value = (String) memCacheWrapper.retrieve("test");
						// A pass needs the value read back to equal the stored text exactly. A
						// null, blank or different value gives the "retriving" FAILED status.
						if (StringUtils.isNotBlank(value) && testVal.equals(value)) {
							if (isDebug) logger.debug(value + " Successfully retrived value from memcache client.");
							// The delete result only affects logging. A failed delete still leaves
							// this check PASSED.
							boolean deleteFalg = memCacheWrapper.delete("test");
							if (deleteFalg && isDebug) {
								logger.debug(value + " Successfully deleted" 
										+ " value from memcache client.");
							}
							healthCheckObj.setHealthStatus(success);
						} else {
							healthCheckObj
									.setHealthStatus(error+" While retriving the test value from memcache client.");
							logger.error("Error While retriving the test value from memcache client.");
						}
					} else {
						healthCheckObj
								.setHealthStatus(error+" While inserting the test value into memcache client.");
						logger.error("Error While inserting the test value into memcache client.");
					}
				} else {
					healthCheckObj
							.setHealthStatus(error+" While getting the memcache client instance.");
							logger.error("Error while validating memCache connection ");
				}
			}

		} catch (IllegalStateException ise) {
			// Exceptions from the wrapper are mapped to separate FAILED suffixes: one for
			// IllegalStateException, one for NullPointerException, and a general one for anything
			// else.
			healthCheckObj
					.setHealthStatus(error+ " While inserting or retriving value from memcache client.");

			logger.error(
					"error while inserting or retriving valu from memcache client connection",
					ise);
		} catch (NullPointerException noe) {
			healthCheckObj
					.setHealthStatus(error+ " While retriving value from memcache client.");
			logger.error(
					"error while inserting or retriving valu from memcache client connection",
					noe);
		} catch (Exception e) {
			healthCheckObj
					.setHealthStatus(error+" While validating memcache client.");
			logger.error("ERROR while validating " + S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name(), e);
		}
		messageList.add(healthCheckObj);
	}

	/**
	 * Requires the connection string, then the user, then the password to be set and non-blank.
	 * Each missing one adds its own FAILED bean and returns early, and the JNDI data source is
	 * tried only when all three are present. Their values are checked for presence only and are
	 * not handed to the connection.
	 */
	private void AmazonRDSCredentials() {

		String jdbcDeviceDBConnectionString = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR
						.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(DEVICE_DB_CHK_MSG);
		try {
			if (jdbcDeviceDBConnectionString == null) {
				logger.error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.name());
				healthCheckObj
						.setHealthStatus(error+" : DEVICEDB CONNECTION STRING Missed");
				messageList.add(healthCheckObj);
				return;
			} else if (jdbcDeviceDBConnectionString.trim().length() == 0) {
				logger.error("FATAL ERROR : JDBC DeviceDB Connection String is empty. Please provide JDBC Connection String as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.name());
				healthCheckObj
						.setHealthStatus(error+" : DEVICEDB CONNECTION STRING Missed");
				messageList.add(healthCheckObj);
				return;
			}

			if (isDebug) logger.debug("SUCCESSFUL : Found proper JDBC DeviceDB Connection String  ");

			String rdsUserName = EnvironmentFactory
					.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_USER
							.name());
			String rdsPassword = EnvironmentFactory
					.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD
							.name());
			if (rdsUserName == null) {
				logger.error("FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
				healthCheckObj
						.setHealthStatus(error+ " : DEVICEDB USERNAME Missed");
				messageList.add(healthCheckObj);
				return;
			} else if (rdsUserName.trim().length() == 0) {
				logger.error("FATAL ERROR : Amazon RDS Username is empty. Please provide Amazon RDS Username value as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
				healthCheckObj
						.setHealthStatus(error+ " : DEVICEDB USERNAME Missed");
				messageList.add(healthCheckObj);
				return;
			}

			if (rdsPassword == null) {
				logger.error("FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
				healthCheckObj
						.setHealthStatus(error+ " : DEVICEDB PASSWORD Missed");
				messageList.add(healthCheckObj);
				return;

			} else if (rdsPassword.trim().length() == 0) {
				logger.error("FATAL ERROR : Amazon RDS Password is empty. Please provide Amazon RDS Password value as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
				healthCheckObj
						.setHealthStatus(error+ " : DEVICEDB PASSWORD Missed");
				messageList.add(healthCheckObj);
				return;
			}

			// The status is copied straight from validateRDSConnection: PASSED, or a failure text.
			String status = validateRDSConnection();
			healthCheckObj.setHealthStatus(status);
		}

		catch (Exception e) {
			healthCheckObj
					.setHealthStatus(error+ " While validating DB connection");
			logger.error("Error while validating device DB jvm arguments ", e);

		}
		messageList.add(healthCheckObj);

	}

	/**
	 * Looks up the container data source, opens one connection and closes it again, returning
	 * PASSED if a non-null connection came back. The finally blocks run before any return, so the
	 * connection and then the context are closed on every path that obtained them.
	 */
	private String validateRDSConnection() {
		String returnStr = "";
		InitialContext ctx = null;
		{
			try {
				ctx = new InitialContext();
				Object obj = ctx.lookup(DEVICE_DB_JNDI_NAME);
				// This text does not start with FAILED, but it is not a prefix of PASSED either,
				// so adminHealthCheck still counts it as a failure.
				if (obj == null) {
					logger.error("FATAL ERROR : Null datasource returned for "
							+ DEVICE_DB_JNDI_NAME);
					returnStr = "error : Datasource not configured";
					return returnStr;
				}
				if (isDebug) logger.debug("SUCCESSFULLY READ the datasource for "
						+ DEVICE_DB_JNDI_NAME);
				Connection connection = null;
				try {
					// The cast assumes the bound object is a DataSource. A ClassCastException is
					// not caught in this method; it reaches the general catch in
					// AmazonRDSCredentials.
					connection = ((DataSource) obj).getConnection();
					if (connection == null) {
						logger.error("FATAL ERRROR : NULL connection returned for datasource "
								+ DEVICE_DB_JNDI_NAME);
						return error+" : Unable to connect to RDS";
					}
					if (isDebug) logger.debug("SUCCESSFULLY validated the devicedb connection to ");
					return success;
				} catch (SQLException ex) {
					logger.error("FATAL ERRROR : unable to connect to RDS", ex);
					return error+" : Unable to connect to RDS";
				} finally {
					if (connection != null) {
						try {
							if(isDebug) logger.debug("Before connection closing");
							connection.close();
						} catch (SQLException ex) {
							logger.error("closing connection", ex);
						}
					}
				}
			} catch (NamingException ex) {
				logger.error("Unable to find the context", ex);

			} finally {
				if (ctx != null) {
					try {
						if(isDebug) logger.debug("Before InitialContext closing");
						ctx.close();
					} catch (NamingException e) {
						logger.error("closing contex", e);
					}
				}
			}
		}
		// Reached only after a NamingException, because every other path returns or throws
		// earlier. It gives the same text as a failed connect.
		return error+" : Unable to connect to RDS";
	}

	/**
	 * This method is get the messages from beans and add in to list
	 * @return List of Beans
	 */
	public List<AppHealthCheckBean> getHealthMessage() {
		// Clearing first keeps results of earlier calls out of the list. The returned list is the
		// field itself, not a copy.
		messageList.clear();
		returnHealth();
		return messageList;
	}

	/**
	 * This method add all message in Beans and add the message lists and return flag of true/false
	 * @param healthcheck
	 * @param beans
	 * @return true/false
	 */
	public boolean adminHealthCheck(Map<String, String> healthcheck ,List<AppHealthCheckBean> beans){
		// Starts out healthy. Any bean whose status is not a prefix of "PASSED" makes the result
		// false, but the loop goes on so every bean still lands in the map. Example: statuses
		// PASSED and "FAILED: Connection failed." give a two-entry map and false. Beans with the
		// same message overwrite each other, and the later one wins. An empty list returns true
		// and leaves the map as it was.
		boolean healthDetail = true;
		for (AppHealthCheckBean hBean : beans) {
			healthcheck.put( hBean.getHealthMessage() ,hBean.getHealthStatus());
			if(!success.startsWith(hBean.getHealthStatus())){
				healthDetail = false;
			}
		}
		return healthDetail;
	}

	/**
	 * Splits a string shaped like "<head>MiddlewareLibVersion:<a>ThirdPartyLibVersion:<b><key><c>"
	 * from right to left. It splits on key for the thin client version, then splits the left part
	 * on the third-party marker, then splits on the middleware marker. Example:
	 * "xMiddlewareLibVersion:1ThirdPartyLibVersion:2MobileWebLibVersion:3" with the mobile-web key
	 * gives thin=3, third party=2, middleware=1, and the leading "x" is dropped.
	 */
	private static Map<String, String> versionSplit(String msg ,String key) {
		Map<String,String> versionMap = new HashMap<String, String>();
		// String.split takes a regular expression. These markers contain only letters and a colon,
		// so they match literally. Each marker must be followed by text, or arrValue[1] is out of
		// range and the method throws.
		String[] arrValue = msg.split(key);
		if(null!=arrValue && arrValue.length > 0){
			versionMap.put(KEY_THIN_LIB_VERSION, arrValue[1]);
			// Prints the part before the thin-client marker to standard output on every call.
			System.out.println(arrValue[0]);
			arrValue = arrValue[0].split(THR_LIB_VESION);
			versionMap.put(KEY_THR_LIB_VESION, arrValue[1]);
			arrValue = arrValue[0].split(MID_LIB_VESION);
			versionMap.put(KEY_MID_LIB_VESION, arrValue[1]);
		}
		return versionMap;
	}

	/**
	 * Runs versionSplit on a sample string that has all three markers and prints the resulting
	 * three-entry map.
	 */
	public static void main(String[] args) {
		String version =  "falseMiddlewareLibVersion:5.5.24.QA_v201401231217"+
		"ThirdPartyLibVersion:5.5.24.QA_v201401231217"+
		"MobileWebLibVersion:5.5.16.QA_v201312271724";

		System.out.println(versionSplit(version,THIN_LIB_VESION));
	}
}
