package com.solvavo.middleware.common;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.CreateTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.solvavo.middleware.cloud.CloudUtils;

/* 
 * This class is used to subscribe  to amazon simple notification service. 
 * This class connects to amazon SNS and creates a topic with Topic name provided in System property . 
 * It subscribes to the topic and Enpoint of the client . This List of endpoints are provided within System property.This will enable notification messages published to the topic to are sent to clients end points.
 * 
 * System property TOPIC_NAME_PROPERTY  is used to set name of the topic 
 * System property ENVIRONMENT_PROPERTY is used to set all the enviroments that needs to be subscribed to topic 
 * 
 * */

public class AmazonSNSListener {

    private static final String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
	private static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
	static String _Denvironments = "kap02/cpaas";
	static String TOPIC_NAME = "MyTopic";
	final static String TOPIC_NAME_PROPERTY = "sns.topic.name";
	final static String ENVIRONMENT_PROPERTY = "elasticbeanstalk.environment.names";
	private static CreateTopicResult createRes = null;

	/**
	 * This method reads credentials, a topic name and environment names from system properties. It
	 * creates the topic, then subscribes one HTTP endpoint per environment. Any exception is
	 * printed and stops the remaining subscriptions.
	 */
	public static void SubscribeAmazonSNS() {
		try {
			AmazonSNSClient snsService = null;
			// Retrieves Amazon Access ID and Secret Keys from system properties
			String ACCESS_KEY_ID = System
					.getProperty(AmazonSNSListener.AWS_ACCESS_KEY_ID);
			String SECRET_KEY = System
					.getProperty(AmazonSNSListener.AWS_SECRET_KEY);
			// Without both credentials, no client is built and no topic or subscription is
			// attempted.
			if (ACCESS_KEY_ID == null || SECRET_KEY == null) {
				System.out
						.println("Cloud AWS_ACCESS_KEY_ID or AWS_SECRET_KEY Access credentials are NULL ");
				return;
			}
			// Reads the Topic name provided within System property
			if (System.getProperty(TOPIC_NAME_PROPERTY) != null)
				TOPIC_NAME = System.getProperty(TOPIC_NAME_PROPERTY);
			// creates an amazon SNS service client
			snsService = new AmazonSNSClient(
					CloudUtils.basicAWSGetInstance(ACCESS_KEY_ID, SECRET_KEY));

			// Creates a topic using SNS service from Amazon
			CreateTopicRequest createReq = new CreateTopicRequest(TOPIC_NAME);
			// The topic result is kept in a static field. Its ARN is the target of every
			// subscription created in the loop below.
			createRes = snsService.createTopic(createReq);
			System.out.println(" SUCESSFULLY VALIDATED SQS credentials");
			String endpoint = null;
			System.out.println("Creating Subscription");
			// Reads the environment names list  provided within system
			// property.It gets the URL for location of clients
			if (System.getProperty(ENVIRONMENT_PROPERTY) != null)
				_Denvironments = System.getProperty(ENVIRONMENT_PROPERTY);
			String[] temp = _Denvironments.split("/");
			// Creates an amazon subscription request that will enable topic to
			// POST messages to clients end point
			for (int i = 0; i < temp.length; i++) {
				endpoint = "http://" + temp[i].trim()
						+ ".elasticbeanstalk.com" + "/SNSSubscription";
				System.out.println(endpoint);
				SubscribeRequest subscribeReq = new SubscribeRequest()
						.withTopicArn(createRes.getTopicArn())
						.withProtocol("http").withEndpoint(endpoint);
				SubscribeResult subResult = snsService.subscribe(subscribeReq);
				System.out.println("Subscription ARN  : "
						+ subResult.getSubscriptionArn());
				System.out.println("Subscription Created");
			}

		} catch (Exception e) {

			// Failures are only printed here. The caller never sees an exception, and
			// subscriptions made before the failure remain in place.
			e.printStackTrace();
		}

	}

}
