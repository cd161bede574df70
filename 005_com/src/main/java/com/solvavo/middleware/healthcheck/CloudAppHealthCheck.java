/*
 * Runs the cloud deployment health checks. Each check builds one AppHealthCheckBean with a message
 * and a status string and appends it to the inherited bean list, so the list order follows the
 * call order in getHealthCheckStatus or getIndividualHealthCheckStatus. Settings are read from
 * EnvironmentFactory by S3_CONFIG_ENUM names. The checks cover cloud mode, SQS send and receive,
 * the AWS key settings, the static resource URL, S3 bucket listing and the device DB. The
 * healthCheckObj field is overwritten at the start of each check, so the checks must run one after
 * another on an instance, not concurrently.
 */
package com.solvavo.middleware.healthcheck;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageResult;
import com.solvavo.middleware.cloud.AmazonS3Utils;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.environment.Environment;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.HttpMethodUtils;
import com.solvavo.middleware.environment.impl.AmazonMobileFabricEnvironment.S3_CONFIG_ENUM;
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
import org.json.JSONObject;

public class CloudAppHealthCheck extends AbstractAppHealthCheck {

	private static final Logger logger = Logger.getLogger(CloudAppHealthCheck.class);
	/**
	 * Read once when the class loads, so a later change to the logger level does not change which
	 * of the guarded debug lines run.
	 */
	private static final boolean isDebugEnabled = logger.isDebugEnabled();

	private static final String ENV_CHK_MSG = "Cloud Environment Identification";
	private static final String S3_CHK_MSG = "Access to Deployment Storage";
	private static final String AWS_ACCESS_CHK_MSG = "Security Credentials";

	/**
	 * MSG_TYPE, MSG_TEXT, SRC and SERVER_HC_STR become the keys and values of the JSON body sent
	 * by the non-admin SQS probe.
	 */
	private static final String MSG_TYPE = "msgtype";
	private static final String MSG_TEXT = "No-Op";
	private static final String SRC = "source";
	private static final String SERVER_HC_STR = "konyserver-healthcheck";
	/**
	 * Joined in getDeployedApps as base URL + INTERNAL + environment id + APPS_STATUS, so the
	 * environment id lands between the two path parts.
	 */
	private static final String INTERNAL = "/api/v1_0/internal/environments/";
	private static final String APPS_STATUS = "/app-ids?status=deployed";


	/**
	 * Points only at the bean of the check in progress; once a check has appended its bean, the
	 * next check replaces this reference and the appended bean is left as it was.
	 */
	private AppHealthCheckBean healthCheckObj = null;

	@Override
	public void getHealthCheckStatus(boolean isAdmin){
		// Each check defined in this class appends exactly one bean on every path; the memcache
		// check comes from the superclass.
		validatecloudsupportParam();
		validateSQSQueueUrl(isAdmin);
		validateAmazonEnvironmentCredentialsParam();
		validateAmazonS3HomeForStaticWebResource();
		validateAmazonS3UrlConfig();
		validateKonyDeviceDSCredentials();
		validateMemcacheCluster(isAdmin);
	}

	@Override
	public void getIndividualHealthCheckStatus(boolean isAdmin) {
		// Runs the same first five checks as the full run, leaving out the device DB and memcache
		// checks.
		validatecloudsupportParam();
		validateSQSQueueUrl(isAdmin);
		validateAmazonEnvironmentCredentialsParam();
		validateAmazonS3HomeForStaticWebResource();
		validateAmazonS3UrlConfig();

	}
	
	/**
	 * The result depends only on MiddlewareUtils.isAmazonS3Support(): true gives PASSED and false
	 * gives FAILED.
	 */
	private void validatecloudsupportParam(){
		
		if (isDebugEnabled)
			logger.debug("Validating the cloud related settings");
		
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(ENV_CHK_MSG);
		try {
			boolean isAmazonS3Support = MiddlewareUtils.isAmazonS3Support();
			if (!isAmazonS3Support) {
				logger.error("FATAL ERROR : CloudMode is NULL/Empty. Please provide CLOUD_MODE=TRUE as -D parameter.");
				healthCheckObj.setHealthStatus("FAILED");
			} else {
				MiddlewareUtils.logDebug(logger,"SUCCESSFUL : CLOUD_MODE is set to : " + isAmazonS3Support);
				healthCheckObj.setHealthStatus("PASSED");
			}
		} catch (Exception e) {
			MiddlewareUtils.logError(logger,"Error while checking CLOUD_MODE jvm argument ", e);
		}
		// Appended on every path, including after a caught exception.
		getHealthCheckBeanList().add(healthCheckObj);
	
	}

	/**
	 * A blank configured URL fails without any network call. Otherwise the check passes only if
	 * listing folders at that URL returns without throwing, and any exception from the listing
	 * gives FAILED.
	 */
	private void validateAmazonS3UrlConfig(){
		if (isDebugEnabled)
			logger.debug("Validating the Amazon S3 settings");
		
		String s3Url = EnvironmentFactory
							.getConfigPropValue(S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG.name());
		
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(S3_CHK_MSG);
		// isBlank is true for null, empty and whitespace-only values, so a missing -D setting and
		// a blank one both fail here.
		if (StringUtils.isBlank(s3Url)) {
			MiddlewareUtils.logError(logger,
					"FATAL ERROR : Amazon S3 url is not specified. Please provide -D parameter as "
							+ S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG
									.name());
			healthCheckObj.setHealthStatus("FAILED");
		} else if (s3Url.trim().length() == 0) {
			MiddlewareUtils.logError(logger,
					"FATAL ERROR : Amazon S3 url is empty. Please provide S3 Url as "
							+ S3_CONFIG_ENUM.SERVERAPPS_AMAZON_S3_CONFIG
									.name());
			healthCheckObj.setHealthStatus("FAILED");
		}else {
			MiddlewareUtils.logDebug(logger,
					"SUCCESSFUL : Amazon S3 url is : " + s3Url);

			try {
					// Listing the bucket succeeds only if the deployment storage is reachable
					AmazonS3Utils.getFoldersList(s3Url, null, null);
					healthCheckObj.setHealthStatus("PASSED");
				} catch (Exception e) {
					healthCheckObj.setHealthStatus("FAILED");
					MiddlewareUtils.logError(logger,"error while checking S3 buckek health check ",e);
				}
		}
		
		getHealthCheckBeanList().add(healthCheckObj);
	
	}

	/**
	 * Admin mode sends a plain text message, does one receive and deletes the sent message if it
	 * came back. Non-admin mode sends a JSON body and passes only when the send result carries a
	 * non-blank message id. A blank URL, a null client and each kind of exception set a FAILED
	 * status.
	 */
	private void validateSQSQueueUrl(boolean isAdmin) {

		if (isDebugEnabled)
			logger.debug("Validating the SQS related settings");
		
		String sqsQueueUrl = EnvironmentFactory
								.getConfigPropValue(S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage("Access to Reporting Queue");
		
		try {

			if (StringUtils.isBlank(sqsQueueUrl)) {
				MiddlewareUtils.logError(logger,
						"FATAL ERROR : SQS queue Url is NULL. Please provide -D parameter as "
								+ S3_CONFIG_ENUM.SQS_QUEUE_URL.name());
				healthCheckObj.setHealthStatus("FAILED");
			} else {
				// Trimmed so that surrounding whitespace in the configured value does not reach
				// the SQS requests.
				sqsQueueUrl = sqsQueueUrl.trim();
				MiddlewareUtils.logDebug(logger, "SQS queue Url is : " + sqsQueueUrl);
			
				AmazonSQS sqsClient = CloudUtils.getAmazonSQSClient();
				if (sqsClient != null) {
					try{
						// Built on both paths but sent only in non-admin mode, with keys msgtype,
						// source and ts; admin mode logs nothing from it.
						JSONObject json = new JSONObject();
						json.put(MSG_TYPE, MSG_TEXT);
						json.put(SRC, SERVER_HC_STR);
						json.put("ts", CloudUtils.getDateUTCString(null));
					if(isAdmin){
						MiddlewareUtils.logInfo(logger,"Sending a message to ServerConsoleQueue.\n");
						// The returned id is kept so that the later loop can find this message
						// among whatever the receive call returns.
						String sentMsgId = sqsClient.sendMessage(new SendMessageRequest(sqsQueueUrl, "This is my message text to validate HealthChecks.")).getMessageId();

						MiddlewareUtils.logInfo(logger,"Receiving messages from konyreportLog eQueue.\n");
						// One receive call can return zero messages. In that case nothing is deleted.
						ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(sqsQueueUrl);
						if(receiveMessageRequest != null){
							List<Message> messages = sqsClient.receiveMessage(receiveMessageRequest).getMessages();

							for (Message message : messages) {
								MiddlewareUtils.logInfo(logger, "Message");
								MiddlewareUtils.logInfo(logger,"MessageId:         " + message.getMessageId());
								MiddlewareUtils.logInfo(logger,"        ReceiptHandle: " + message.getReceiptHandle());
								MiddlewareUtils.logInfo(logger,"MD5OfBody:         " + message.getMD5OfBody());
								MiddlewareUtils.logInfo(logger,"Body:              " + message.getBody());
								for (Map.Entry<String, String> entry : message.getAttributes().entrySet()) {
									MiddlewareUtils.logInfo(logger,"Attribute");
									MiddlewareUtils.logInfo(logger,"Name:  " + entry.getKey());
									MiddlewareUtils.logInfo(logger,"Value: " + entry.getValue());
								}
							}

							// Only the message just sent is deleted, if it was received.
							for (Message message : messages) {
								if (StringUtils.equals(message.getMessageId(), sentMsgId)) {
									MiddlewareUtils.logInfo(logger,"Deleting a message.\n");
									String messageRecieptHandle = message.getReceiptHandle();
									// Deletion uses the receipt handle from this receive call,
									// which is why the message has to be received before it can be
									// deleted.
									sqsClient.deleteMessage(new DeleteMessageRequest(sqsQueueUrl, messageRecieptHandle));
								}
							}
						}
						MiddlewareUtils.logInfo(logger,"SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
						// Admin mode reports PASSED once the send and receive calls return, whatever
						// the message bodies contained.
						healthCheckObj.setHealthStatus("PASSED");
					}
					else{
						MiddlewareUtils.logDebug(logger,"JSON str pushing into sqs " + json);
						MiddlewareUtils.logDebug(logger,"Sending a message to ServerConsoleQueue.\n");
						SendMessageResult msgResult = sqsClient.sendMessage(new SendMessageRequest(sqsQueueUrl, json.toString()));
						String ackMsgId = msgResult.getMessageId();
						// A send that returns without throwing but gives a null or blank id still
						// counts as FAILED.
						if(StringUtils.isNotBlank(ackMsgId)){
							healthCheckObj.setHealthStatus("PASSED");
						}else{
							healthCheckObj.setHealthStatus("FAILED");
						}}
						MiddlewareUtils.logDebug(logger,"SUCCESSFUL : Access to Reporting Queue and SQS is validated ");
					}catch (AmazonServiceException ase) {
						MiddlewareUtils.logError(logger,"Caught an AmazonServiceException, which means your request made it "
										+ "to Amazon SQS, but was rejected with an error response"
										+ " for some reason.");
						healthCheckObj.setHealthStatus("FAILED: Access denied while push to SQS.");
					}catch (AmazonClientException ace) {
						MiddlewareUtils.logError(logger,"Caught an AmazonClientException, which means the client encountered "
													+ "a serious internal problem while trying to communicate with SQS, "
													+ "such as not being able to access the network.", ace);
						healthCheckObj.setHealthStatus("FAILED: Connection failed.");
					}
					catch (Exception ex) {
						MiddlewareUtils.logError(logger,"ERROR:: while queue url look up", ex);
						healthCheckObj.setHealthStatus("FAILED: Connection failed.");
					}
				} else {
					// The status is changed only if none was set yet. A fresh bean has none, so
					// a null client marks the check failed.
					if(healthCheckObj.getHealthStatus() == null){
						healthCheckObj.setHealthStatus("FAILED: Connection failed.");
						MiddlewareUtils.logError(logger,"FATAL ERROR : Amazon SQS Client is null. Cannot check for SQS queue Url Property");
					}
				}
			}
						
		} catch (Exception ex) {
			MiddlewareUtils.logError(logger,"ERROR:: while queue url look up", ex);
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}


	/**
	 * Fails on the first blank value, checking the access key before the secret key. PASSED is set
	 * between the two tests, but a blank secret key overwrites it, so the appended status reflects
	 * both values.
	 */
	private void validateAmazonEnvironmentCredentialsParam() {

		if (isDebugEnabled)
			logger.debug("Validating the Environment related settings");
		
		String accessKeyID = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID
						.name());
		String secretKey = EnvironmentFactory
				.getConfigPropValue(S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage(AWS_ACCESS_CHK_MSG);
		if (StringUtils.isBlank(accessKeyID)) {
			MiddlewareUtils.logError(logger,
					"FATAL ERROR : Elastic Beanstalk environment AccessKeyID is NULL. Please provide Access key as "
							+ S3_CONFIG_ENUM.AWS_ACCESS_KEY_ID
									.name());
			healthCheckObj.setHealthStatus("FAILED");
			// Each early return appends its own bean, so every path adds exactly one entry.
			getHealthCheckBeanList().add(healthCheckObj);
			return;
		}
		healthCheckObj.setHealthStatus("PASSED");
		if (StringUtils.isBlank(secretKey)) {
			MiddlewareUtils.logError(logger,
					"FATAL ERROR : Elastic Beanstalk environment SecretKey is NULL. Please provide Secret key under "
							+ S3_CONFIG_ENUM.AWS_SECRET_KEY.name());
			healthCheckObj.setHealthStatus("FAILED");
			getHealthCheckBeanList().add(healthCheckObj);
			return;
		}
		healthCheckObj.setHealthStatus("PASSED");
		getHealthCheckBeanList().add(healthCheckObj);
	
	}
	
	/**
	 * Checks the connection string from the environment, then the user name, then the password,
	 * and each missing value fails with its own status text. Only when all three are present does
	 * it call validateDSConnection and store the returned string as the status. Being protected,
	 * it can be overridden or called by subclasses.
	 */
	protected void validateKonyDeviceDSCredentials(){ 
		
		if (isDebugEnabled)
			logger.debug("Validating the Device DB settings");
		
		// This local bean hides the field, so during this check healthCheckObj still refers to the
		// bean of the previous check.
		AppHealthCheckBean healthCheckObj = new AppHealthCheckBean();
	     
		String jdbcDeviceDBConnectionString = EnvironmentFactory.getEnvironment().getKonyCentralDataSource();
		healthCheckObj = new AppHealthCheckBean();
		healthCheckObj.setHealthMessage("Access to Device DB");
		try{
	    	 
			if (StringUtils.isBlank(jdbcDeviceDBConnectionString)) {
				MiddlewareUtils.logError(logger,"FATAL ERROR : JDBC DeviceDB Connection String is not specified. Please provide -D parameter as "+ S3_CONFIG_ENUM.KONY_DEVICEDB_DS.name());
				healthCheckObj.setHealthStatus("FAILED : DEVICEDB CONNECTION STRING Missed");
				getHealthCheckBeanList().add(healthCheckObj);
				return ;
			
	 		}
		 
			MiddlewareUtils.logDebug(logger, "SUCCESSFUL : JDBC DeviceDB Connection String is : " + jdbcDeviceDBConnectionString);
	    	 	
	    		// Only the presence of these two values is tested; validateDSConnection receives
	    		// just the connection string and the message.
	    		String rdsPassword  = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
	    	 	String rdsUserName = EnvironmentFactory.getConfigPropValue(S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
	    	 	if (StringUtils.isBlank(rdsUserName)) {
					MiddlewareUtils.logError(logger,"FATAL ERROR : Amazon RDS Username is NULL. Please provide -D parameter as "+ S3_CONFIG_ENUM.JDBC_DEVICEDB_USER.name());
					healthCheckObj.setHealthStatus("FAILED : DEVICEDB USERNAME Missed");
					getHealthCheckBeanList().add(healthCheckObj);
					return ;
				}
				if (StringUtils.isBlank(rdsPassword)) {
					MiddlewareUtils.logError(logger,"FATAL ERROR : Amazon RDS Password is NULL. Please provide -D parameter as "+ S3_CONFIG_ENUM.JDBC_DEVICEDB_PASSWORD.name());
					healthCheckObj.setHealthStatus("FAILED : DEVICEDB PASSWORD Missed");
					getHealthCheckBeanList().add(healthCheckObj);
					return ;
				}
				
				String status = validateDSConnection(jdbcDeviceDBConnectionString, "Access to Device DB");
				healthCheckObj.setHealthStatus(status);
				
		} catch (Exception e) { 
			healthCheckObj.setHealthStatus("FAILED While validating DB connection");
			MiddlewareUtils.logError(logger,"Error while validating device DB jvm arguments ", e); 
		}
		getHealthCheckBeanList().add(healthCheckObj);
	}
	
	/**
	 * The message is set after the status is decided. The result comes from the boolean returned
	 * by CloudUtils.validateStaticResourceURL, and a thrown exception gives its own FAILED text
	 * naming the URL.
	 */
	private void validateAmazonS3HomeForStaticWebResource() {
		
		if (isDebugEnabled)
			logger.debug("Validating the static resource settings");
		
		String homeUrl = EnvironmentFactory
							.getConfigPropValue(S3_CONFIG_ENUM.S3_STATIC_RESOURCES_URL.name());
		
		String message = "Static Resources Location";
		
		// Set by each branch below and applied to the bean at the status assignment below.
		String status = null;
		
		healthCheckObj = new AppHealthCheckBean();
		
		try{
			if (StringUtils.isBlank(homeUrl)) {
				logger.error("FATAL ERROR : Aamzon S3 static data url is NULL. Please provide -D parameter as "+ S3_CONFIG_ENUM.S3_STATIC_RESOURCES_URL.name());
				status = "FAILED";
			}else{
				MiddlewareUtils.logInfo(logger, "SUCCESSFUL : Aamzon S3 static data url is : " + homeUrl);
				boolean validate = CloudUtils.validateStaticResourceURL(homeUrl);
				if(validate){
					MiddlewareUtils.logInfo(logger,"SUCCESSFUL : Successfully Connected to S3 Static Resource url"); 
					status = "PASSED";
				}else{
					MiddlewareUtils.logError(logger,"Failed : While validating static S3 URL");
					status = "FAILED";
				}
				}
		}catch (Exception e) {  
			MiddlewareUtils.logError(logger,"FATAL ERROR : Cannot find specified S3 Static Resource location", e); 
			status = "FAILED : Cannot find specified S3 Static Resource url";
		}
		
		healthCheckObj.setHealthStatus(status);
		healthCheckObj.setHealthMessage(message);
		
		getHealthCheckBeanList().add(healthCheckObj);
	}

	@Override
	public Set<String> getDeployedApps() {
		if (isDebugEnabled)
			logger.debug("Finding the deployed apps in cloud");
		Set<String> appIdSet = new HashSet<String>();
		String deployedApps = null;

		String accountUIurl = EnvironmentFactory
								.getConfigPropValue(Environment.ENV_COFIG_PROPS.KONY_ACCOUNT_UI_BASE_URL.name());
		
		String env_id = EnvironmentFactory
							.getConfigPropValue(Environment.ENV_COFIG_PROPS.ENVIRONMENT_ID.name());
		if (StringUtils.isNotBlank(accountUIurl)
				&& (!(accountUIurl.startsWith("http")) && !(accountUIurl
						.startsWith("https")))) {
			accountUIurl = "https://" + accountUIurl;
		}
		
		String appStatusURL = accountUIurl + INTERNAL + env_id + APPS_STATUS;
		HttpGet get = new HttpGet(appStatusURL);
		deployedApps = HttpMethodUtils.executeHttpClient(get, null);
		if(StringUtils.isNotBlank(deployedApps)){
			try{
				JSONArray jsonArray = new JSONArray(deployedApps);
				for(int i=0; i< jsonArray.length();i++){
					String appId = jsonArray.getString(i);
					appIdSet.add(appId);
				}
			}catch(JSONException e){
				MiddlewareUtils.logError(logger,"Exception while fetching the Deployed Apps from Accounts",e);
			}
		}
		return appIdSet;
	}
	@Override
	protected List<String> getInstanceList() {
		if (isDebugEnabled)
			logger.debug("getting the nodes list in cloud");
		return CloudUtils.getPrivateIps();
	}
	
	@Override
	public String getBuildVersionNumber(String serverInstance) {
		if (isDebugEnabled)
			logger.debug("Validating the cloud related settings");
		List<String> instanceList = getInstanceList();
		if(instanceList == null || instanceList.isEmpty()){
			return super.getBuildVersionNumber(serverInstance);
		}
		String instance = instanceList.get(0);
		if(StringUtils.isBlank(instance)){
			return super.getBuildVersionNumber(serverInstance);
		}
		return super.getBuildVersionNumber(instance);
	}
	
	
}
