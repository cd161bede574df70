/*
 * Runs six cloud-deployment checks and reports each one as an AppHealthCheckBean holding a label
 * and a PASSED or FAILED status. The checks cover environment mode, SQS queue, AWS credentials, S3
 * storage, device database and memcache. getHealthMessage clears the shared messageList, and
 * returnHealth then calls the check methods in a fixed order. Each check replaces the
 * healthCheckObj field with a fresh bean, fills it in and appends it to messageList.
 * adminHealthCheck folds any such list into a label-to-status map and an overall pass flag. The
 * list and the current bean are instance fields, so one instance carries state between calls and
 * between checks.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.solvavo.middleware.cache.MemCacheWrapper;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.healthcheck.AppHealthCheckBean;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AppHealthCheck {

    private static final Logger logger = Logger.getLogger(AppHealthCheck.class);

    /**
     * Holds the results of the most recent getHealthMessage run, in check order; this same
     * instance is returned to callers and cleared at the start of the next run.
     */
    private final List<AppHealthCheckBean> messageList = new ArrayList<AppHealthCheckBean>();

    private static final String ENV_CHK_MSG = "Cloud Environment Identification";
    private static final String S3_CHK_MSG = "Access to Deployment Storage";
    private static final String SQS_CHK_MSG = "Access to Reporting Queue";
    private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";
    private static final String CACHE_CHK_MSG = "Access to Cache";
    private static final String DEVICE_DB_CHK_MSG = "Access to Device DB";
    private static final String DEVICE_DB_JNDI_NAME = "java:comp/env/jdbc/KDCDB";
    private static final String MSG_TYPE = "msgtype";
    private static final String MSG_TEXT = "No-Op";
    private static final String SRC = "source";
    private static final String SERVER_HC_STR = "konyserver-healthcheck";
    /**
     * Failure statuses are this word alone or this word followed by a reason, such as "FAILED:
     * Connection failed." or "FAILED : DEVICEDB PASSWORD Missed".
     */
    public static final String error = "FAILED";

    /**
     * adminHealthCheck treats any status that is not a prefix of this word as a failure.
     */
    public static final String success = "PASSED";

    /**
     * Holds the bean that the running check is building; every check reassigns it before use, so
     * between checks it refers to the last appended result.
     */
    AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();

    /**
     * The run order fixes the list order as environment, queue, credentials, storage, device DB,
     * then cache, which differs from the order the methods are declared in.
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
     * Sets the status to PASSED when MiddlewareUtils.isAmazonS3Support reports cloud mode and
     * FAILED otherwise; the bean is appended even if an exception skips setting its status.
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
                logger.debug("SUCCESSFUL : CLOUD_MODE is set to : " + cloudsupport);
                healthCheckObj.setHealthStatus(success);
            }
        } catch (Exception e) {
            logger.error("Error while checking CLOUD_MODE jvm argument ", e);
        }
        messageList.add(healthCheckObj);
    }

    /**
     * A blank S3 URL fails at once. Otherwise the check lists the root folders at that URL through
     * LoadApplications.getS3RootFolders, and any exception from the client or the listing marks it
     * FAILED.
     */
    private void AmazonS3UrlConfig() {
        String s3Url = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.getConfigValue();
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(S3_CHK_MSG);
        if (StringUtils.isBlank(s3Url)) {
            logger.error("FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as "
                + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
            healthCheckObj.setHealthStatus(error);
        } else {
            logger.debug("SUCCESSFUL : Amazon S3 url is : " + s3Url);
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
     * Sends a real no-op JSON message (msgtype, source and a UTC timestamp) to the configured
     * queue and passes only if SQS answers with a non-blank message id. Service errors, client
     * errors and a null client each yield FAILED with a short reason appended.
     */
    private void getSQSQueueUrl() {
        String sqsQueueUrl = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL.getConfigValue();
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(SQS_CHK_MSG);
        try {
            if (StringUtils.isBlank(sqsQueueUrl)) {
                logger.error("FATAL ERROR : SQS queue url is null or empty. Please provide -D parameter as "
                    + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
                healthCheckObj.setHealthStatus(error);
            } else {
                // Trimmed so that whitespace around the configured value, which still passes the
                // blank test above, does not reach the SendMessageRequest.
                sqsQueueUrl = sqsQueueUrl.trim();
                logger.debug("SQS queue Url is : " + sqsQueueUrl);
                AmazonSQSAsync sqsClient = CloudUtils.getSQSInstance();
                if (sqsClient != null) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put(MSG_TYPE, MSG_TEXT);
                        json.put(SRC, SERVER_HC_STR);
                        json.put("ts", CloudUtils.getDateUTCString(null));

                        logger.debug("JSON str pushing into sqs " + json);
                        logger.debug("Sending a message to ServerConsoleQueue.\n");
                        // sendMessage, unlike sendMessageAsync, blocks until SQS replies, so the
                        // message id can be checked right away.
                        SendMessageResult msgResult = sqsClient.sendMessage(new SendMessageRequest(sqsQueueUrl, json.toString()));
                        String ackMsgId = msgResult.getMessageId();
                        if (StringUtils.isNotBlank(ackMsgId)) {
                            healthCheckObj.setHealthStatus(success);
                        } else {
                            healthCheckObj.setHealthStatus(error);
                        }
                        logger.debug("SUCCESSFUL : " + SQS_CHK_MSG + " and SQS is validated ");
                    } catch (AmazonServiceException ase) {
                        logger
                            .error("Caught an AmazonServiceException, which means your request made it "
                                + "to Amazon SQS, but was rejected with an error response"
                                + " for some reason.");
                        healthCheckObj.setHealthStatus(error + ": Access denied while push to SQS.");
                    } catch (AmazonClientException ace) {
                        logger.error(
                            "Caught an AmazonClientException, which means the client encountered "
                                + "a serious internal problem while trying to communicate with SQS, "
                                + "such as not being able to access the network.",
                            ace);
                        healthCheckObj.setHealthStatus(error + ": Connection failed.");
                    } catch (Exception ex) {
                        logger.error("ERROR:: while queue url look up", ex);
                        healthCheckObj.setHealthStatus(error + ": Connection failed.");
                    }
                } else {
                    healthCheckObj.setHealthStatus(error + ": Connection failed.");
                    logger.error("FATAL ERROR : Amazon SQS Client is null. Cannot check for SQS queue Url Property");

                }
            }
        } catch (Exception ex) {
            logger.error("ERROR:: while queue url look up", ex);
        }
        messageList.add(healthCheckObj);
    }

    /**
     * Starts as PASSED and switches to FAILED, with " (Role)" added to the label, only when both
     * key parts are non-null, the credentials are session credentials and their session token is
     * null. Every other combination, including missing keys, stays PASSED.
     */
    private void AmazonEnvironmentCredentialsParam() {
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
        healthCheckObj.setHealthStatus(success);
        AWSCredentials awsCreds = CloudUtils.getAWSCredentials();
        // Session credentials without a session token point to a broken role setup
        if (awsCreds.getAWSAccessKeyId() != null && awsCreds.getAWSSecretKey() != null
            && awsCreds instanceof AWSSessionCredentials
            && ((AWSSessionCredentials) awsCreds).getSessionToken() == null) {
            healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG + " (Role)");
            healthCheckObj.setHealthStatus(error);
        }
        messageList.add(healthCheckObj);
    }

    /**
     * Stores a known string under key "test" with expiry 0, reads it back, requires an exact
     * match, then deletes it. Only the store and the read decide the result; a failed delete just
     * skips the success log line.
     */
    private void getMemcacheCluster() {
        String memCache = EnvironmentFactory.getEnvironment().getMemcacheCluster();
        healthCheckObj = new AppHealthCheckBean();
        MemCacheWrapper memCacheWrapper = null;
        healthCheckObj.setHealthMessage(CACHE_CHK_MSG);
        try {
            if (StringUtils.isBlank(memCache)) {
                logger.error("FATAL ERROR : " + "Amazon Memcache Cluster is NULL or empty. Please provide -D parameter as "
                    + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name());
                healthCheckObj.setHealthStatus(error);
            } else {
                memCacheWrapper = MemCacheWrapper.getInstance();
                String value = null;
                boolean insertFalg = false;
                if (memCacheWrapper != null) {
                    String testVal = "testing to insert/retrive and delete message";
                    insertFalg = memCacheWrapper.store("test", testVal, 0);
                    // When store returns false, the check is marked as failed.
                    if (insertFalg) {
                        value = (String) memCacheWrapper.retrieve("test");
                        // A missing, blank or different value all lead to the failure branch
                        // below.
                        if (StringUtils.isNotBlank(value) && testVal.equals(value)) {
                            logger.debug(value + " Successfully retrived value from memcache client.");
                            boolean deleteFalg = memCacheWrapper.delete("test");
                            if (deleteFalg) {
                                logger.debug(value + " Successfully deleted value from memcache client.");
                            }
                            healthCheckObj.setHealthStatus(success);
                        }
                        else {
                            healthCheckObj.setHealthStatus(error + " While retriving the test value from memcache client.");
                            logger.error("Error While retriving the test value from memcache client.");
                        }
                    } else {
                        healthCheckObj.setHealthStatus(error + " While inserting the test value into memcache client.");
                        logger.error("Error While inserting the test value into memcache client.");
                    }
                } else {
                    healthCheckObj.setHealthStatus(error + " While getting the memcache client instance.");
                    logger.error("Error while validating memCache connection ");
                }
            }
        } catch (IllegalStateException ise) {
            // IllegalStateException and NullPointerException from the wrapper get their own status
            // texts; every other exception gets the general text below.
            healthCheckObj.setHealthStatus(error + " While inserting or retriving value from memcache client.");
            logger.error("error while inserting or retriving valu from memcache client connection", ise);
        } catch (NullPointerException noe) {
            healthCheckObj.setHealthStatus(error + " While retriving value from memcache client.");
            logger.error("error while inserting or retriving valu from memcache client connection", noe);
        } catch (Exception e) {
            healthCheckObj.setHealthStatus(error + " While validating memcache client.");
            logger.error("ERROR while validating " + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.MEMCACHE_CLUSTER.name(), e);
        }
        messageList.add(healthCheckObj);
    }

    /**
     * Checks the connection string, then the user name, then the password, and only when all three
     * are non-blank asks validateRDSConnection to test the database. The three values are only
     * checked for presence; the connection test goes through the JNDI name instead. Each early
     * return appends the bean itself, because it skips the shared add at the end. Example: user
     * set and password blank gives "FAILED : DEVICEDB PASSWORD Missed".
     */
    private void AmazonRDSCredentials() {
        String jdbcDeviceDBConnectionString = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.getConfigValue();
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(DEVICE_DB_CHK_MSG);
        try {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
                logger.error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as "
                    + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_CONNECTION_STR.name());
                healthCheckObj.setHealthStatus(error + " : DEVICEDB CONNECTION STRING Missed");
                messageList.add(healthCheckObj);
                return;
            } else {
                logger.debug("SUCCESSFUL : Found proper JDBC DeviceDB Connection String");
            }
            String rdsUserName = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.getConfigValue();
            String rdsPassword = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.getConfigValue();
            if (StringUtils.isBlank(rdsUserName)) {
                logger.error("FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as "
                    + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
                healthCheckObj.setHealthStatus(error + " : DEVICEDB USERNAME Missed");
                messageList.add(healthCheckObj);
                return;
            }
            if (StringUtils.isBlank(rdsPassword)) {
                logger.error("FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as "
                    + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
                healthCheckObj.setHealthStatus(error + " : DEVICEDB PASSWORD Missed");
                messageList.add(healthCheckObj);
                return;
            }
            String status = validateRDSConnection();
            healthCheckObj.setHealthStatus(status);
        } catch (Exception e) {
            healthCheckObj.setHealthStatus(error + " While validating DB connection");
            logger.error("Error while validating device DB jvm arguments ", e);
        }
        messageList.add(healthCheckObj);
    }

    /**
     * Tests the data source bound under DEVICE_DB_JNDI_NAME and returns PASSED, or "FAILED: Unable
     * to connect to RDS".
     */
    private String validateRDSConnection() {
        boolean valid = MiddlewareDbManager.validateDBConnection(DEVICE_DB_JNDI_NAME);
        return valid ? success : error + ": Unable to connect to RDS";
    }

    // runs all checks and returns their results as a list of AppHealthCheckBean
    public List<AppHealthCheckBean> getHealthMessage() {
        // Clearing first keeps results from an earlier run out of this one; a caller still holding
        // the previous return value sees it emptied too.
        messageList.clear();
        returnHealth();
        return messageList;
    }

    // returning the boolean true means application Health Check is Success
    // otherwise it returns false.
    public boolean adminHealthCheck(Map<String, String> healthcheck, List<AppHealthCheckBean> messageList1) {
        boolean healthDetail = true;
        for (AppHealthCheckBean hBean : messageList1) {
            // The map is keyed by label, so two beans with the same label leave only the later
            // status; the map is still filled for every bean after a failure is seen.
            healthcheck.put(hBean.getHealthMessage(), hBean.getHealthStatus());
            // A status passes when PASSED starts with it: "PASSED" passes, while "FAILED:
            // Connection failed." does not. An empty status would also pass, and a null one makes
            // startsWith throw NullPointerException.
            if (!success.startsWith(hBean.getHealthStatus())) {
                healthDetail = false;
            }
        }
        return healthDetail;
    }
}
