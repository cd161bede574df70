/*
 * Runs a series of cloud deployment checks. Each check appends one AppHealthCheckBean, holding a
 * message and a status, to the list from getHealthCheckBeanList(), so the list follows the call
 * order in getHealthCheckStatus or getIndividualHealthCheckStatus. Settings come from
 * AmazonMobileFabricEnvironment.S3_CONFIG_ENUM. Amazon S3, SQS and credentials are reached through
 * CloudUtils, each behind a small protected method that a subclass can override. getDeployedApps
 * asks an account service over HTTP for deployed app ids, and getInstanceList returns the nodes'
 * private IPs.
 */
package com.solvavo.middleware.healthcheck;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSAsync;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class CloudAppHealthCheck extends AbstractAppHealthCheck
{

    private static final Logger LOGGER = Logger.getLogger(CloudAppHealthCheck.class);

    private static final String ENV_CHK_MSG = "Cloud Environment Identification";

    private static final String S3_CHK_MSG = "Access to Deployment Storage";

    private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";

    private static final String INTERNAL = "/api/v1_0/internal/environments/";

    private static final String APPS_STATUS = "/app-ids?status=deployed";

    /**
     * Holds the bean for the check now running. Five validators in this class overwrite this
     * field, so each must append its bean before the next check starts.
     */
    private AppHealthCheckBean healthCheckObj = null;

    /**
     * With both flags false, the list gains these entries in order: environment, reporting queue,
     * credentials, static resources, S3 bucket, admin DB, device DB and memcache. Setting
     * ignoreQueue to true drops only the queue entry. isAdmin changes how the queue is probed and
     * is passed on to the memcache check.
     */
    @Override
    public void getHealthCheckStatus(boolean isAdmin, boolean ignoreQueue)
    {
        validatecloudsupportParam();

        if(!ignoreQueue)
        {
            validateSQSQueueUrl(isAdmin);
        }
        validateAmazonEnvironmentCredentialsParam();

        validateAmazonS3HomeForStaticWebResource();
        validateAmazonS3UrlConfig();
        validateAccessToJNDIDataSource(getAdminJNDIName(), "Access to Admin DB",
                "Admin Data Source");
        validateKonyDeviceDSCredentials();
        validateMemcacheCluster(isAdmin);
    }

    /**
     * Runs the same cloud checks in the same order as the full run but stops after the S3 bucket
     * check, so no database or memcache entries are added.
     */
    @Override
    public void getIndividualHealthCheckStatus(boolean isAdmin, boolean ignoreQueue)
    {
        validatecloudsupportParam();

        if(!ignoreQueue)
        {
            validateSQSQueueUrl(isAdmin);
        }
        validateAmazonEnvironmentCredentialsParam();

        validateAmazonS3HomeForStaticWebResource();
        validateAmazonS3UrlConfig();
    }

    /**
     * Records PASSED when cloud mode reports S3 support and FAILED otherwise. If the support check
     * throws, the exception is only logged and the bean is still appended, with no status set by
     * this method.
     */
    void validatecloudsupportParam()
    {
        LOGGER.debug("Validating the cloud related settings");

        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(ENV_CHK_MSG);

        try
        {
            // check only Cloud Mode is true or not
            if (!isAmazonS3Support())
            {
                LOGGER
                        .error("FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
                healthCheckObj.setHealthStatus("FAILED");

            } else
            {
                LOGGER.debug("SUCCESSFUL : CLOUD_MODE is set to : true");
                healthCheckObj.setHealthStatus("PASSED");
            }
        } catch (Exception e)
        {
            LOGGER.error("Error while checking CLOUD_MODE jvm argument ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Overriding this replaces the static cloud mode lookup. The other protected one-line
     * delegates in this class work the same way for their utility calls.
     */
    protected boolean isAmazonS3Support()
    {
        return MiddlewareUtils.isAmazonS3Support();
    }

    /**
     * Has three outcomes, each appending one bean. A blank bucket name fails without any remote
     * call. An existing bucket passes. A missing bucket or any exception from the lookup fails.
     */
    void validateAmazonS3UrlConfig()
    {

        LOGGER.debug("Validating the Amazon S3 settings");

        String s3BucketName = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.getConfigValue();
        LOGGER.debug("Amazon S3 bucket name : " + s3BucketName);

        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(S3_CHK_MSG);

        // isBlank treats null, empty and whitespace-only names alike, so an unset property is
        // caught here before CloudUtils is called.
        if (StringUtils.isBlank(s3BucketName))
        {
            LOGGER
                    .error("FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as "
                            + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
            healthCheckObj.setHealthStatus("FAILED");
        } else
        {
            try
            {
                if (isS3BucketExist(s3BucketName))
                {
                    healthCheckObj.setHealthStatus("PASSED");
                } else
                {
                    LOGGER.error("The S3 bucket does not exist ");
                    healthCheckObj.setHealthStatus("FAILED");
                }

            } catch (Exception e)
            {
                healthCheckObj.setHealthStatus("FAILED");
                LOGGER.error("Error while checking S3 buckek health check ", e);
            }
        }
        getHealthCheckBeanList().add(healthCheckObj);

    }

    protected boolean isS3BucketExist(String bucketName) throws Exception
    {
        return CloudUtils.doesBucketExist(bucketName);
    }

    /**
     * Probes the reporting queue by sending a test message. For admins it also receives from the
     * queue and deletes the test message if it came back. For others, a non-blank message id in
     * the send result is enough to pass. One bean is appended at the end on every path.
     */
    void validateSQSQueueUrl(boolean isAdmin)
    {
        LOGGER.debug("Validating the SQS related settings");
        String sqsQueueUrl = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL.getConfigValue();
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage("Access to Reporting Queue");
        try
        {
            if (StringUtils.isBlank(sqsQueueUrl))
            {
                LOGGER.error("FATAL ERROR : SQS queue Url is NULL. Please provide -D parameter as "
                        + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
                healthCheckObj.setHealthStatus("FAILED");
            } else
            {
                // Trimming happens only after the blank check, so whitespace around the configured
                // URL never reaches the SQS requests.
                sqsQueueUrl = sqsQueueUrl.trim();
                LOGGER.debug("SQS queue Url is : " + sqsQueueUrl);
                AmazonSQS sqsClient = getAmazonSQSClient();
                if (sqsClient != null)
                {
                    // The catch order matters: AmazonServiceException extends
                    // AmazonClientException, so it is caught first. Reversing the two would report
                    // service-side rejections as connection failures instead of access denials.
                    try
                    {
                        if (isAdmin)
                        {
                            LOGGER.info("Sending a message to ServerConsoleQueue.\n");
                            // sentResult keeps the id SQS assigned to the test message, which the
                            // loop below uses to pick it out from the received messages.
                            SendMessageResult sentResult = sqsClient.sendMessage(new SendMessageRequest(sqsQueueUrl, testMsgForQueue().toString()));

                            LOGGER.info("Receiving messages from konyreportLog eQueue.\n");
                            ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(sqsQueueUrl);
                            if (receiveMessageRequest != null)
                            {
                                // A single receive call may return no messages, some messages, or
                                // other messages. When the test message is not among them, nothing
                                // is deleted, and the check still passes because no exception was
                                // thrown.
                                List<Message> messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();
                                String messageRecieptHandle = null;
                                for (Message message : messages)
                                {
                                    LOGGER.info("Message");
                                    LOGGER.info("MessageId:         " + message.getMessageId());
                                    LOGGER.info("        ReceiptHandle: " + message.getReceiptHandle());
                                    LOGGER.info("MD5OfBody:         " + message.getMD5OfBody());
                                    LOGGER.info("Body:              " + message.getBody());
                                    // StringUtils.equals tolerates null, so a message without an
                                    // id simply does not match.
                                    if (StringUtils.equals(message.getMessageId(), sentResult.getMessageId()))
                                    {
                                        messageRecieptHandle = message.getReceiptHandle();
                                    }
                                    for (Map.Entry<String, String> entry : message.getAttributes().entrySet())
                                    {
                                        LOGGER.info("Attribute");
                                        LOGGER.info("Name:  " + entry.getKey());
                                        LOGGER.info("Value: " + entry.getValue());
                                    }
                                }

                                LOGGER.info("Deleting a message.\n");
                                // Only the received message whose id matches the sent test message
                                // is deleted. Other messages in the queue are left alone.
                                if (messageRecieptHandle != null)
                                {
                                    sqsClient.deleteMessage(new DeleteMessageRequest(sqsQueueUrl, messageRecieptHandle));
                                }
                            }
                            LOGGER.info("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
                            healthCheckObj.setHealthStatus("PASSED");
                        } else
                        {
                            LOGGER.debug("JSON str pushing into sqs " + testMsgForQueue());
                            LOGGER.debug("Sending a message to ServerConsoleQueue.\n");
                            SendMessageResult msgResult = sqsClient.sendMessage(new SendMessageRequest(sqsQueueUrl,
                                    testMsgForQueue().toString()));
                            String ackMsgId = msgResult.getMessageId();

                            // A blank id counts as a failure even though sendMessage returned
                            // normally.
                            if (StringUtils.isNotBlank(ackMsgId))
                            {
                                healthCheckObj.setHealthStatus("PASSED");
                            } else
                            {
                                healthCheckObj.setHealthStatus("FAILED");
                            }
                        }
                        LOGGER.debug("SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
                    } catch (AmazonServiceException ase)
                    {
                        LOGGER
                                .error(
                                        "Caught an AmazonServiceException, which means your request made it "
                                                + "to Amazon SQS, but was rejected with an error response for some reason.",
                                        ase);
                        healthCheckObj.setHealthStatus("FAILED: Access denied while push to SQS.");
                    } catch (AmazonClientException ace)
                    {
                        LOGGER.error("Caught an AmazonClientException, which means the client encountered "
                                + "a serious internal problem while trying to communicate with SQS, such as not "
                                + "being able to access the network.", ace);
                        healthCheckObj.setHealthStatus("FAILED: Connection failed.");
                    } catch (Exception ex)
                    {
                        LOGGER.error("ERROR:: while queue url look up", ex);
                        healthCheckObj.setHealthStatus("FAILED: Connection failed.");
                    }
                } else
                {
                    // Without a client no request is attempted. The connection-failure status is
                    // written only if no status has been set on the bean yet.
                    if (healthCheckObj.getHealthStatus() == null)
                    {
                        healthCheckObj.setHealthStatus("FAILED: Connection failed.");
                        LOGGER.error("FATAL ERROR : Amazon SQS Client is null. Cannot check for SQS queue Url Property");
                    }
                }
            }
        } catch (Exception ex)
        {
            // Catches anything that escapes the inner handling, such as an error while getting the
            // client, so the bean is still appended. The status may then be unset.
            LOGGER.error("ERROR:: while queue url look up", ex);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected AmazonSQSAsync getAmazonSQSClient()
    {
        return CloudUtils.getAmazonSQSClient();
    }

    /**
     * Starts from PASSED. It changes to FAILED, with "(Role)" added to the message, only when both
     * keys are non-null, the credentials are session credentials and the session token is null.
     * Plain key pairs, and credentials with a null key, always pass.
     */
    void validateAmazonEnvironmentCredentialsParam()
    {
        LOGGER.debug("Validating the Environment related settings");
        healthCheckObj = new AppHealthCheckBean();
        healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
        healthCheckObj.setHealthStatus("PASSED");

        AWSCredentials awsCreds = getAWSCredentials();
        if (awsCreds.getAWSAccessKeyId() != null && awsCreds.getAWSSecretKey() != null)
        {
            if (awsCreds instanceof AWSSessionCredentials)
            {
                if (((AWSSessionCredentials) awsCreds).getSessionToken() == null)
                {
                    healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG + " (Role)");
                    healthCheckObj.setHealthStatus("FAILED");
                }
            }
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    protected AWSCredentials getAWSCredentials()
    {
        return CloudUtils.getAWSCredentials();
    }

    /**
     * Method to validate the device DB settings
     */
    protected void validateKonyDeviceDSCredentials()
    {
        LOGGER.debug("Validating the Device DB settings");
        // Works on a local bean that hides the shared field, so this check leaves healthCheckObj
        // unchanged.
        AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
        // The connection string comes from the active Environment, while the user name and
        // password below come from the S3 config enum.
        String jdbcDeviceDBConnectionString = EnvironmentFactory.getEnvironment().getKonyCentralDataSource();
        healthCheckObj = new AppHealthCheckBean();

        healthCheckObj.setHealthMessage("Access to Device DB");
        // Each missing setting gets its own status text and an immediate return after appending.
        // Together with the exception path and the final append, this adds exactly one bean on
        // every path.
        try
        {
            if (StringUtils.isBlank(jdbcDeviceDBConnectionString))
            {
                LOGGER
                        .error("FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as "
                                + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name());
                healthCheckObj.setHealthStatus("FAILED : DEVICEDB CONNECTION STRING Missed");
                getHealthCheckBeanList().add(healthCheckObj);
                return;
            } else
            {
                LOGGER.debug("SUCCESSFUL : JDBC DeviceDB Connection String is : " + jdbcDeviceDBConnectionString);
                String rdsPassword = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD
                        .getConfigValue();
                String rdsUserName = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.getConfigValue();

                if (StringUtils.isBlank(rdsUserName))
                {
                    LOGGER.error("FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as "
                            + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
                    healthCheckObj.setHealthStatus("FAILED : DEVICEDB USERNAME Missed");
                    getHealthCheckBeanList().add(healthCheckObj);
                    return;
                }
                if (StringUtils.isBlank(rdsPassword))
                {
                    LOGGER.error("FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as "
                            + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
                    healthCheckObj.setHealthStatus("FAILED : DEVICEDB PASSWORD Missed");
                    getHealthCheckBeanList().add(healthCheckObj);
                    return;
                }

                // User name and password are only checked for presence. validateDSConnection
                // receives the connection string and the check name, and its returned text becomes
                // the status as is.
                String status = validateDSConnection(jdbcDeviceDBConnectionString, "Access to Device DB");
                healthCheckObj.setHealthStatus(status);
            }

        } catch (Exception e)
        {
            healthCheckObj.setHealthStatus("FAILED While validating DB connection");
            LOGGER.error("Error while validating device DB jvm arguments ", e);
        }
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * The status is set in every branch, and the message is set after the try, so the bean always
     * carries "Static Resources Location". An exception gives a more specific FAILED text than a
     * plain false result.
     */
    void validateAmazonS3HomeForStaticWebResource()
    {
        LOGGER.debug("Validating the static resource settings");
        String homeUrl = AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.S3_STATIC_RESOURCES_URL.getConfigValue();
        String message = "Static Resources Location";
        String status = null;

        healthCheckObj = new AppHealthCheckBean();

        try
        {
            if (StringUtils.isBlank(homeUrl))
            {
                // Mandatory
                LOGGER.error("FATAL ERROR : Aamzon S3 static data url is NULL. Please provide -D parameter as "
                        + AmazonMobileFabricEnvironment.S3_CONFIG_ENUM.S3_STATIC_RESOURCES_URL.name());
                status = "FAILED";
            } else
            {
                LOGGER.info("SUCCESSFUL : Aamzon S3 static data url is : " + homeUrl);
                if (validateStaticResourceUrl(homeUrl))
                {
                    LOGGER.info("SUCCESSFUL : Successfully Connected to S3 Static Resource url");
                    status = "PASSED";
                } else
                {
                    LOGGER.error("Failed : While validating static S3 URL");
                    status = "FAILED";
                }
            }
        } catch (Exception e)
        {
            LOGGER.error("FATAL ERROR : Cannot find specified S3 Static Resource location", e);
            status = "FAILED : Cannot find specified S3 Static Resource url";
        }

        healthCheckObj.setHealthStatus(status);
        healthCheckObj.setHealthMessage(message);
        getHealthCheckBeanList().add(healthCheckObj);
    }

    /**
     * Declares InterruptedException, which the caller's generic catch turns into the specific
     * failure status.
     */
    protected boolean validateStaticResourceUrl(String homeUrl) throws InterruptedException
    {
        return CloudUtils.validateStaticResourceURL(homeUrl);
    }

    /**
     * This method will find deployed apps using AppUrl and env_id in cloud enabled only
     * 
     * @return - appIdSet
     */
    @Override
    public Set<AppVersion> getDeployedApps()
    {
        LOGGER.debug("Finding the deployed apps in cloud");
        Set<AppVersion> appIdSet = new HashSet<AppVersion>();
        String deployedApps = null;
        String accountUIurl = Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_UI_BASE_URL.getConfigValue();
        String env_id = Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.getConfigValue();
        if (StringUtils.isNotBlank(accountUIurl) && !accountUIurl.startsWith("http")
                && !accountUIurl.startsWith("https"))
        {
            accountUIurl = "https://" + accountUIurl;
        }
        // The request path is the base URL followed by INTERNAL, the environment id and
        // APPS_STATUS, whose query asks for status deployed.
        String appStatusURL = accountUIurl + INTERNAL + env_id + APPS_STATUS;
        HttpGet get = new HttpGet(appStatusURL);
        deployedApps = executeHttpClient(get);

        // A blank response gives an empty set. The body is parsed as a JSON array of strings, and
        // each string becomes an AppVersion with a null version, so a body with two ids gives two
        // entries. On a JSONException the error is logged, and any entries added before it stay in
        // the set.
        if (StringUtils.isNotBlank(deployedApps))
        {
            try
            {
                JSONArray jsonArray = new JSONArray(deployedApps);
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    String appId = jsonArray.getString(i);
                    appIdSet.add(new AppVersion(appId, null));
                }
            }
            catch(JSONException e)
            {
                LOGGER.error("Exception while fetching the Deployed Apps from Accounts",e);
            }
            
        }
        return appIdSet;
    }

    /**
     * Passes null as the second argument to the shared HTTP helper. The response string it returns
     * is what getDeployedApps parses.
     */
    protected String executeHttpClient(HttpGet get)
    {
        return HttpMethodUtils.executeHttpClient(get, null);
    }

    @Override
    protected List<String> getInstanceList()
    {
        // The node list comes from CloudUtils.getPrivateIps rather than from configuration.
        LOGGER.debug("getting the nodes list in cloud");
        return CloudUtils.getPrivateIps();
    }

}
