/*
 * Runs a fixed series of infrastructure checks and reports each one as an AppHealthCheckBean
 * holding a check label and a PASSED or FAILED status. getHealthMessage empties messageList, then
 * returnHealth calls each check in turn, and each check writes into the shared healthCheckObj
 * field before appending it. The checks cover the environment flag, an SQS send, the AWS key
 * settings, an S3 folder listing, a device DB connection through JNDI, and a memcache store,
 * retrieve and delete. adminHealthCheck turns such a list into a label-to-status map plus one
 * overall boolean. versionSplit and main break a concatenated library-version string into its
 * three parts.
 */
package com.solvavo.middleware.healthcheck;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.cloud.AmazonS3Utils;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment.S3_CONFIG_ENUM;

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

public class AppHealthCheckTest {
	private static final Logger logger = Logger.getLogger(AppHealthCheckTest.class);
	/**
	 * Read once when the class loads, so a later change to the logger level does not turn the
	 * debug output below on or off.
	 */
	private static boolean isDebug = logger.isDebugEnabled();

	/**
	 * Filled by returnHealth and returned by getHealthMessage as this same list object, so a
	 * caller's reference is emptied again on the next getHealthMessage call.
	 */
	private List<AppHealthCheckBean> messageList = new ArrayList<AppHealthCheckBean>();

	private static final String ENV_CHK_MSG = "Cloud Environment Identification";
	private static final String S3_CHK_MSG = "Access to Deployment Storage";
	private static final String SQS_CHK_MSG = "Access to Reporting Queue";
	private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";
	private static final String CACHE_CHK_MSG = "Access to Cache";
	private static final String DEVICE_DB_CHK_MSG = "Access to Device DB";

	/**
	 * JNDI name that validateRDSConnection looks up to get the device DB DataSource.
	 */
	private static final String DEVICE_DB_JNDI_NAME = "java:comp/env/jdbc/KDCDB";

	/**
	 * Markers that versionSplit splits on, in the order middleware, third party, then mobile web
	 * within the version string.
	 */
	private static final String MID_LIB_VESION = "MiddlewareLibVersion:";
	private static final String THR_LIB_VESION = "ThirdPartyLibVersion:";
	private static final String THIN_LIB_VESION = "MobileWebLibVersion:";

	/**
	 * Map keys under which versionSplit stores each extracted version.
	 */
	private static final String KEY_THIN_LIB_VERSION = "thin client version";
	private static final String KEY_THR_LIB_VESION = "third party jars version";
	private static final String KEY_MID_LIB_VESION = "middleware version";

	private static final String WEB_DIR = "/WEB-INF";
	private static final String META_DIR = "META-INF";
	private static final String MANIFEST_FILE = "/MANIFEST.MF";
	private static final String VERSION_SPLI_KEY = "IsThirdPartyLibIncluded";

	// Message Type
	private static final String MSG_TYPE = "msgtype";
	private static final String MSG_TEXT = "No-Op";
	private static final String SRC = "source";
	private static final String SERVER_HC_STR = "konyserver-healthcheck";

	/**
	 * Status prefixes; detailed failures append text after FAILED, and adminHealthCheck treats
	 * only statuses that PASSED starts with as healthy.
	 */
	public static final String error = "FAILED";
	public static final String success = "PASSED";
	
	/**
	 * Scratch bean reassigned by each check method; it must be replaced before a check sets its
	 * message, or the previous check's bean already in messageList would be overwritten.
	 */
	AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();


	/**
	 * The call order here fixes the order of entries in messageList: environment, queue,
	 * credentials, storage, device DB, cache.
	 */
	private void returnHealth() {

		cloudsupportParam();

		getSQSQueueUrl();

		AmazonEnvironmentCredentialsParam();
		AmazonS3UrlConfig();
		AmazonRDSCredentials();
		getMemcacheCluster();

	}

	private void cloudsupportParam() {

		healthCheckObj = new AppHealthCheckBean();
		// The flag is fixed at true here, so only the PASSED branch runs and this entry always
		// reports PASSED.
		boolean cloudsupport = true;

		healthCheckObj.setHealthMessage(ENV_CHK_MSG);
		try {

			if (!cloudsupport) {
				logger.error("FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
				healthCheckObj.setHealthStatus(error);
			} else {
				if (isDebug) {
					logger.debug("SUCCESSFUL : CLOUD_MODE is set to : " + cloudsupport);
				}
				healthCheckObj.setHealthStatus(success);
			}

		} catch (Exception e) {
			logger.error("Error while checking CLOUD_MODE jvm argument ", e);
		}
		// Added even if the try block threw, in which case the bean has a message but no status.
		messageList.add(healthCheckObj);

	}

	private void AmazonS3UrlConfig() {

		// A null or blank value fails the check without contacting S3; only a non-blank value
		// leads to the listing call.
		String s3Url = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(S3_CHK_MSG);

		if (s3Url == null) {
			logger.error("FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as "
					+ S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
			healthCheckObj.setHealthStatus(error);
		} else if (s3Url.trim().length() == 0) {
			logger.error("FATAL ERROR : Amazon S3 url is empty. Please provide S3 Url as "
					+ S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
			healthCheckObj.setHealthStatus(error);
		} else {
			if (isDebug) {
				logger.debug("SUCCESSFUL : Amazon S3 url is : " + s3Url);
			}
			
			try {
				// The listing result is ignored; the check passes whenever the call returns
				// without throwing, and any exception marks it FAILED.
				AmazonS3Utils.getFoldersList(s3Url,null, null);		
				healthCheckObj.setHealthStatus(success);
			} catch (Exception e) {
				healthCheckObj.setHealthStatus(error);
				logger.error("error while checking S3 buckek health check ", e);
			}
			
		}

		messageList.add(healthCheckObj);
	}

	private void getSQSQueueUrl() {

		// Null and blank URLs are reported separately but both give plain FAILED; a usable URL is
		// trimmed before it is sent to.
		String sqsQueueUrl = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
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
				sqsQueueUrl = sqsQueueUrl.trim();
				if (isDebug) {
					logger.debug("SQS queue Url is : " + sqsQueueUrl);
				}
				AmazonSQSAsync sqsClient = CloudUtils.getSQSInstance();
				if (sqsClient != null) {
					try {
						JSONObject json = new JSONObject();
						json.put(MSG_TYPE, MSG_TEXT);
						json.put(SRC, SERVER_HC_STR);
						// The payload carries a message type, a source tag and a UTC timestamp
						// from CloudUtils.getDateUTCString, so a real message is queued on each
						// health check.
						json.put("ts", CloudUtils.getDateUTCString(null));

						if (isDebug) {
							logger.debug("JSON str pushing into sqs " + json);
						}

						if (isDebug) {
							logger.debug("Sending a message to ServerConsoleQueue.\n");
						}
						// Blocking send even though the client type is asynchronous; the returned
						// message id is what decides the status.
						SendMessageResult msgResult = sqsClient.sendMessage(new SendMessageRequest(sqsQueueUrl, json
								.toString()));
						String ackMsgId = msgResult.getMessageId();

						// A blank or missing message id counts as a failure even though no
						// exception was thrown.
						if (StringUtils.isNotBlank(ackMsgId))
							healthCheckObj.setHealthStatus(success);
						else
							healthCheckObj.setHealthStatus(error);
						if (isDebug) {
							logger.debug("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
						}
					} catch (AmazonServiceException ase) {
						logger
								.error("Caught an AmazonServiceException, which means your request made it "
										+ "to Amazon SQS, but was rejected with an error response"
										+ " for some reason.");
						// Service-side rejections and client-side failures get different status
						// suffixes, so the report tells a refused request apart from an
						// unreachable service.
						healthCheckObj.setHealthStatus(error+": Access denied while push to SQS.");
					} catch (AmazonClientException ace) {
						logger.error(
								"Caught an AmazonClientException, which means the client encountered "
										+ "a serious internal problem while trying to communicate with SQS, such as not "
										+ "being able to access the network.", ace);
						healthCheckObj.setHealthStatus(error+": Connection failed.");
					}catch( Exception ex) {
						logger.error("ERROR:: while queue url look up",ex);
						healthCheckObj.setHealthStatus(error+": Connection failed.");
					}
				} else {
					// Because healthCheckObj was freshly created above, this sets FAILED only when
					// no status has been recorded for it yet.
					if(healthCheckObj.getHealthStatus() == null ){
						healthCheckObj.setHealthStatus(error+": Connection failed.");
						logger.error("FATAL ERROR : Amazon SQS Client is null. Cannot check for SQS queue Url Property");
					}
				}
			}
		}catch( Exception ex) {
			logger.error("ERROR:: while queue url look up",ex);
		}

		messageList.add(healthCheckObj);
	}

	/**
	 * Checks only that both AWS key settings are present and non-blank; no call to AWS is made.
	 * Each failing case appends its own bean and returns early, so exactly one entry is added per
	 * call.
	 */
	private void AmazonEnvironmentCredentialsParam() {

		String accessKeyID = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID.name());
		String secretKey = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);

		if (accessKeyID == null) {
			logger.error("FATAL ERROR : Elastic Beanstalk environment AccessKeyID is NULL. Please provide Access key as "
					+ S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID.name());
			healthCheckObj.setHealthStatus(error);

			messageList.add(healthCheckObj);
			return;
		}

		if (accessKeyID.trim().length() == 0) {
			logger
					.error("FATAL ERROR : Elastic Beanstalk environment AccessKey is empty. Please provide Access key as "
							+ S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID.name());
			healthCheckObj.setHealthStatus(error);

			messageList.add(healthCheckObj);
			return;
		}
		// Interim PASSED for the access key; the secret key checks below may still replace it with
		// FAILED.
		healthCheckObj.setHealthStatus(success);

		if (secretKey == null) {
			logger
					.error("FATAL ERROR : Elastic Beanstalk environment SecretKey is NULL. Please provide Secret key under "
							+ S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
			healthCheckObj.setHealthStatus(error);

			messageList.add(healthCheckObj);
			return;
		}

		if (secretKey.trim().length() == 0) {
			logger
					.error("FATAL ERROR : Elastic Beanstalk environment SecretKey is empty. Please provide Secret key value as "
							+ S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
			healthCheckObj.setHealthStatus(error);

			messageList.add(healthCheckObj);
			return;
		}
		healthCheckObj.setHealthStatus(success);

		messageList.add(healthCheckObj);
	}

	/**
	 * Proves the cache works by a round trip under the key test: store, read back and compare,
	 * then delete.
	 */
	private void getMemcacheCluster() {
		String memCache = EnvironmentFactory.getEnvironment().getMemcacheCluster();

		healthCheckObj = new AppHealthCheckBean();
		MemCacheWrapper memCacheWrapper = null;
		healthCheckObj.setHealthMessage(CACHE_CHK_MSG);
		try {
			if (memCache == null) {
				logger
						.error("FATAL ERROR : Amazon Memcache Cluster is NULL. Please provide -D parameter as "
								+ S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
				healthCheckObj.setHealthStatus(error);
			} else if (memCache.trim().length() == 0) {
				logger
						.error("FATAL ERROR : Amazon Memcache Cluster is empty. Please provide Memcache Cluster value as "
								+ S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
				healthCheckObj.setHealthStatus(error);
			} else {
				memCacheWrapper = MemCacheWrapper.getInstance();
				String value = null;
				boolean insertFalg = false;
				if (memCacheWrapper != null) {
					
					String testVal = "testing to insert/retrive and delete message";
					// The boolean from store gates the whole round trip; no retrieve is tried if
					// the insert reports failure.
					insertFalg = memCacheWrapper.store("test", testVal, 0);
					// When store returns false, the check is marked FAILED.
					if (insertFalg) {
						value = (String) memCacheWrapper.retrieve("test");
						// The read value must be non-blank and equal to what was stored; a value
						// left under the same key by another writer fails the check.
						if (StringUtils.isNotBlank(value) && testVal.equals(value)) {
							if (isDebug) {
								logger.debug(value + " Successfully retrived value from memcache client.");
							}
							// The delete result is only logged; the check passes once the
							// read-back matches, whether or not the delete succeeded.
							boolean deleteFalg = memCacheWrapper.delete("test");
							if (deleteFalg) {
								if (isDebug) {
									logger.debug(value + " Successfully deleted value from memcache client.");
								}
							}
							healthCheckObj.setHealthStatus(success);
						} else {
							healthCheckObj.setHealthStatus(error + " While retriving the test value from memcache client.");
							logger.error("Error While retriving the test value from memcache client.");
						}
					} else {
						healthCheckObj.setHealthStatus(error + " While inserting the test value into memcache client.");
						logger.error("Error While inserting the test value into memcache client.");
					}

				} else {
					healthCheckObj.setHealthStatus(error+ " While getting the memcache client instance.");
					logger.error("Error while validating memCache connection ");
				}
			}
		} catch (IllegalStateException ise) {
			healthCheckObj.setHealthStatus(error + " While inserting or retriving value from memcache client.");
			logger.error("error while inserting or retriving valu from memcache client connection", ise);
		} catch (NullPointerException noe) {
			healthCheckObj.setHealthStatus(error + " While retriving value from memcache client.");
			logger.error("error while inserting or retriving valu from memcache client connection", noe);
		} catch (Exception e) {
			healthCheckObj.setHealthStatus(error + " While validating memcache client.");
			logger.error("ERROR while validating " + S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name(), e);
		}
		messageList.add(healthCheckObj);
	}

	/**
	 * Checks the connection string, user name and password settings in that order, stopping at the
	 * first null or blank one with a status naming it. Only when all three are present does it try
	 * a real connection.
	 */
	private void AmazonRDSCredentials() {

		String jdbcDeviceDBConnectionString = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.name());

		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(DEVICE_DB_CHK_MSG);

		try {
			if (jdbcDeviceDBConnectionString == null) {
				logger.error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.name());
				healthCheckObj.setHealthStatus(error + " : DEVICEDB CONNECTION STRING Missed");
				messageList.add(healthCheckObj);
				return;
			}
			if (jdbcDeviceDBConnectionString.trim().length() == 0) {
				logger
						.error("FATAL ERROR : JDBC DeviceDB Connection String is empty. Please provide JDBC Connection String as "
								+ S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.name());
				healthCheckObj.setHealthStatus(error + " : DEVICEDB CONNECTION STRING Missed");
				messageList.add(healthCheckObj);
				return;
			}
			if (isDebug) {
				logger.debug("SUCCESSFUL : Found proper JDBC DeviceDB Connection String  ");
			}
			String rdsUserName = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_USER
					.name());
			String rdsPassword = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD
					.name());
			if (rdsUserName == null) {
				logger.error("FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
				healthCheckObj.setHealthStatus(error + " : DEVICEDB USERNAME Missed");
				messageList.add(healthCheckObj);
				return;
			}
			if (rdsUserName.trim().length() == 0) {
				logger.error("FATAL ERROR : Amazon RDS Username is empty. Please provide Amazon RDS Username value as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
				healthCheckObj.setHealthStatus(error + " : DEVICEDB USERNAME Missed");
				messageList.add(healthCheckObj);
				return;
			}
			if (rdsPassword == null) {
				logger.error("FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
				healthCheckObj.setHealthStatus(error + " : DEVICEDB PASSWORD Missed");
				messageList.add(healthCheckObj);
				return;
			}
			if (rdsPassword.trim().length() == 0) {
				logger.error("FATAL ERROR : Amazon RDS Password is empty. Please provide Amazon RDS Password value as "
						+ S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
				healthCheckObj.setHealthStatus(error + " : DEVICEDB PASSWORD Missed");
				messageList.add(healthCheckObj);
				return;
			}

			// The three settings are only checked for presence; the connection itself comes from
			// the container DataSource, not from these values.
			String status = validateRDSConnection();
			healthCheckObj.setHealthStatus(status);
		} catch (Exception e) {
			healthCheckObj.setHealthStatus(error + " While validating DB connection");
			logger.error("Error while validating device DB jvm arguments ", e);
		}

		messageList.add(healthCheckObj);

	}

	/**
	 * Returns PASSED only when the JNDI lookup yields a DataSource and getConnection returns a
	 * non-null connection. Every other path falls through to the FAILED message at the end, except
	 * a null lookup, which returns its own error text. adminHealthCheck still counts that text as
	 * unhealthy, since PASSED does not start with it.
	 */
	private String validateRDSConnection() {
		InitialContext ctx = null;

		try {
			ctx = new InitialContext();
			Object obj = ctx.lookup(DEVICE_DB_JNDI_NAME);
			if (obj == null) {
				logger.error("FATAL ERROR : Null datasource returned for " + DEVICE_DB_JNDI_NAME);
				return "error : Datasource not configured";
			}
			if (isDebug) {
				logger.debug("SUCCESSFULLY READ the datasource for " + DEVICE_DB_JNDI_NAME);
			}
			Connection connection = null;
			try {
				// The cast assumes the bound object is a DataSource; anything else throws
				// ClassCastException, which none of the catches here handle.
				connection = ((DataSource) obj).getConnection();
				if (connection != null) {
					if (isDebug) {
						logger.debug("SUCCESSFULLY validated the devicedb connection to ");
					}
					return success;
				} else {
					logger.error("FATAL ERRROR : NULL connection returned for datasource " + DEVICE_DB_JNDI_NAME);
				}
			} catch (SQLException ex) {
				logger.error("FATAL ERRROR : unable to connect to RDS");

			} finally {
				if (connection != null) {
					try {
						if (isDebug) {
							logger.debug("Before connection closing");
						}
						connection.close();
					} catch (SQLException ex) {
						logger.error("closing connection", ex);
					}
				}
			}

		} catch (NamingException ex) {
			logger.error("Unable to find the context", ex);

		} finally {
			// The context is closed on every path, including the early returns inside the try.
			if (ctx != null) {
				try {
					if (isDebug) {
						logger.debug("Before InitialContext closing");
					}
					ctx.close();
				} catch (NamingException ex) {
					logger.error("closing contex", ex);
				}
			}
		}

		// Reached after a SQLException, a naming failure or a null connection.
		return error + " : Unable to connect to RDS";

	}

	/**
	 * Each call reruns all checks from scratch and repopulates the shared messageList, so results
	 * are never served from an earlier run.
	 */
	public List<AppHealthCheckBean> getHealthMessage() {

		messageList.clear();
		returnHealth();
		return messageList;

	}

	/**
	 * Copies every bean into the caller's map, keyed by check label, so a repeated label keeps
	 * only the later status. The return value is true only if every status is one that PASSED
	 * starts with.
	 */
	public boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList1) {
		boolean healthDetail = true;
		for (AppHealthCheckBean hBean : messageList1) {
			healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
			// The test is PASSED.startsWith(status): PASSED gives true, while FAILED: Connection
			// failed. gives false and clears the overall flag.
			if (!success.startsWith(hBean.getHealthStatus())) {
				healthDetail = false;
			}
		}

		return healthDetail;
	}

	/**
	 * Splits from the end backwards. With key as the mobile web marker and msg as
	 * falseMiddlewareLibVersion:xThirdPartyLibVersion:yMobileWebLibVersion:z, the first split
	 * gives z as the thin client version. Splitting the left part on the third-party marker gives
	 * y, and splitting what remains on the middleware marker gives x.
	 */
	private static Map<String, String> versionSplit(String msg, String key) {
		Map<String, String> versionMap = new HashMap<String, String>();

		// String.split treats key as a regular expression; the markers used here contain only
		// letters and a colon, so they match literally.
		String arrValue[] = msg.split(key);
		if (arrValue != null && arrValue.length > 0) {
			versionMap.put(KEY_THIN_LIB_VERSION, arrValue[1]);
			System.out.println(arrValue[0]);
			// Each later step reuses element 0, the text left of the marker, so any prefix before
			// the middleware marker ends up discarded in element 0.
			arrValue = arrValue[0].split(THR_LIB_VESION);
			versionMap.put(KEY_THR_LIB_VESION, arrValue[1]);
			arrValue = arrValue[0].split(MID_LIB_VESION);
			versionMap.put(KEY_MID_LIB_VESION, arrValue[1]);
		}
		return versionMap;
	}
	
	/**
	 * Runs versionSplit on a sample string and prints the resulting map of the three versions.
	 */
	public static void main(String args[]){
		String version = "falseMiddlewareLibVersion:5.5.24.QA_v201401231217ThirdPartyLibVersion:5.5.24.QA_v201401231217MobileWebLibVersion:5.5.16.QA_v201312271724";
		
		System.out.println(versionSplit(version,THIN_LIB_VESION));
		
	}
}
