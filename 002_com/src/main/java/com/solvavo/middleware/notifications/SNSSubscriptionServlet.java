/*
 * Handles Amazon SNS HTTP callbacks, with GET treated the same as POST, by reading the whole JSON
 * body into a map and branching on its "Type" field. A subscription confirmation is confirmed
 * through the SNS client against the topic ARN from SubscribeSNSEndpoints, and the returned
 * subscription ARN is passed to SNSSubscriptionListener. A notification carries a second JSON
 * document in "Message", whose "action" triggers either a service reload into cache (only when its
 * app_id matches this application) or a log-level reload from S3. Errors raised while dispatching
 * are logged and swallowed, while a body that cannot be parsed makes doPost throw.
 */
package com.solvavo.middleware.notifications;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.ConfirmSubscriptionRequest;
import com.amazonaws.services.sns.model.ConfirmSubscriptionResult;
import com.solvavo.middleware.cloud.CloudUtils;
import com.solvavo.middleware.cloud.LoadApplications;
import com.solvavo.middleware.cloud.S3LoggerUtils;
import com.solvavo.middleware.cloud.SubscribeSNSEndpoints;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.common.SNSSubscriptionListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SubscriptionServlet is used for Subscription Notification Services   
 *  
 * */
public class SNSSubscriptionServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String appID = "app_id";
	private static final Logger logger = Logger.getLogger(SNSSubscriptionServlet.class);
	/**
	 * Read once when the class loads, so the guarded debug messages stay on or off even after
	 * logNotification reloads log levels at runtime.
	 */
	private static boolean isDebug = logger.isDebugEnabled();		


	/*
	 * (non-Javadoc)
	 * 
	 * @seejavax.servlet.http.HttpServlet#doGet(javax.servlet.http.
	 * HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);

	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		if(isDebug){
			// Logs the stream object itself rather than the body, so the body is left unread for
			// the Scanner below.
			logger.debug("Subscription "+request.getInputStream());
			logger.debug("SNS Topic ARN : "+request.getHeader("x-amz-sns-topic-arn"));
			logger.debug("messagetype : "+request.getHeader("x-amz-sns-message-type"));
			logger.debug("SNS Message ID : "+request.getHeader("x-amz-sns-message-id"));
			logger.debug("SNS subscription ARN : "+request.getHeader("x-amz-sns-subscription-arn"));
		}

		Scanner scan = new Scanner(request.getInputStream());
		StringBuilder builder = new StringBuilder();

		// Lines are joined without separators, which JSON parsing tolerates because raw line
		// breaks can only sit between tokens.
		while(scan.hasNextLine()) {
			builder.append(scan.nextLine());
		}
		if(isDebug) logger.debug(builder.toString());
		InputStream inStreamBytes = new ByteArrayInputStream(builder.toString().getBytes());
		// Parsing happens before the try, so a malformed body throws out of doPost instead of
		// being logged. Values are typed as String, so a non-string field fails on access inside
		// the try.
		Map<String, String> messageMap = new ObjectMapper().readValue(inStreamBytes, Map.class);

		try {	
			String token = messageMap.get("Token");
			String messageType = messageMap.get("Type");

			if(isDebug){
				logger.debug("messageType = "+messageType);
			}
			
			if("SubscriptionConfirmation".equals(messageType)){
				if(isDebug){
					logger.debug("SubscriptionConfirmation Received");
				}
				confirmSubscription(token);
			} else if("Notification".equals(messageType)){		
					
				// The SNS "Message" field is itself a JSON string and is parsed a second time
				// here.
				if (StringUtils.isNotEmpty(messageMap.get("Message"))) {

					if (isDebug) {
						logger.debug("Message Object String "
								+ messageMap.get("Message"));
					}
					
					JSONObject	jsonMsg 		= new JSONObject(messageMap.get("Message"));
					
					if (jsonMsg != null) {
						
						// getString throws JSONException when "action" is missing, and the outer
						// catch handles it. Action names are matched case-insensitively, and an
						// unknown action does nothing.
						if ("configUpdate.services".equalsIgnoreCase(jsonMsg.getString("action"))) {
							try{
							if(isDebug){logger.debug("Service update notification recived.");}
							
							final String appId   = MiddlewareValidationListener.getContextpathORappId() ;

							// Only a notification whose app_id equals this application's id or
							// context path, ignoring case, reloads services. A missing app_id
							// throws JSONException, which the catch below handles.
							if(appId.equalsIgnoreCase((String)jsonMsg.get(appID)))
								serviceNotification(jsonMsg);
													
							} catch (JSONException jsoe) {
								logger.error("JSONException ::: ",jsoe);
							}
							
						} else if("configUpdate.loglevel".equalsIgnoreCase(jsonMsg.getString("action"))) {
							if(isDebug){
								logger.debug("Logger level update notification recived.");
								logger.debug("Message Body : "+messageMap.get("Message"));
							}
							
							logNotification();

						}
					}
				}
			} else if("UnsubscribeConfirmation".equals(messageType)){
				logger.debug("UnsubscribeConfirmation Received");
			}
		} catch (Exception e) {
			logger.error("Unable to confirm the subscription or Unsubscribe is failed",e);
		}		


	}

	/**
	 * Splits an "a=1&b=2" query-style string into {a=1, b=2}, trimming keys and values. A later
	 * duplicate key overwrites an earlier one. A pair without '=' throws
	 * ArrayIndexOutOfBoundsException, and "a=b=c" keeps only "b".
	 */
	private static HashMap<String, String> extractMessage(String message) {

		HashMap<String, String> messageMap = new HashMap<String, String>();

		String[] subMessage = message.split("&");
		for (int i = 0; i < subMessage.length; i++) {
			
			String[] params= subMessage[i].trim().split("=");
			messageMap.put(params[0].trim(), params[1].trim());
			
		}

		return messageMap;

	}
	
	private static void logNotification()  {
		
		S3LoggerUtils.LoadLogLevelFromS3();
		
		if(isDebug)
		 logger.debug("Log notification is successfully Updated");
	}
	
	private static void serviceNotification( JSONObject message ) throws JSONException 	{

		if(isDebug){
			logger.debug("got notification to update service-def file into kony Cache ");
		}
		
		// doPost already checked app_id before calling, so this reload runs for this application
		// only.
		LoadApplications.loadAPPServicesTOcache();
		
		if(isDebug)
		logger.debug("Service Definition file successfully Updated");
		
	}	

	/**
	 * Returns null when either key is null, or when building the client throws, since the variable
	 * then keeps its initial null.
	 */
	public static AmazonSNSClient getAmazonSNSClient(String AWS_ACCESS_KEY_ID,
			String AWS_SECRET_KEY)  {
		AmazonSNSClient amazonSNSClient = null;
		if (AWS_ACCESS_KEY_ID != null && AWS_SECRET_KEY != null) {	

			try {
				amazonSNSClient = new AmazonSNSClient(CloudUtils
						.basicAWSGetInstance(AWS_ACCESS_KEY_ID, AWS_SECRET_KEY));
			} catch(Exception e){
				logger.error(
						"error while validating the SNS with AWS_ACCESS_KEY_ID and AWS_SECRET_KEY");
			}
			logger.info("SUCESSFULLY VALIDATED credentials for Amazon SNS Client");
			return amazonSNSClient;

		} else {
			logger.error("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");
			return null;
		}

	}

	/**
	 * Returns true only when the token, the client and the topic ARN are all non-null and the SNS
	 * call completes. Exceptions from confirmSubscription reach the catch in doPost.
	 */
	private boolean confirmSubscription(String token) {
		boolean status = false;
		if(token != null){
			AmazonSNSClient amazonSNSClient = CloudUtils.getAmazonSNSClient();
			String topicArn = SubscribeSNSEndpoints.getTopicName();
			logger.debug("topicArn:"+topicArn);
			if(null != amazonSNSClient && null != topicArn){
				ConfirmSubscriptionRequest confirmReq = new ConfirmSubscriptionRequest().withTopicArn(topicArn).
																			withToken(token);
				ConfirmSubscriptionResult confirmSubscriptionResult = amazonSNSClient.confirmSubscription(confirmReq);
				String subscriptionArn = confirmSubscriptionResult.getSubscriptionArn();
				logger.debug("subscriptionArn:"+subscriptionArn);
				SNSSubscriptionListener.setSubscriptionArn(subscriptionArn);
				status = true;
			}
		}
		
		return status;
	}
	

}
