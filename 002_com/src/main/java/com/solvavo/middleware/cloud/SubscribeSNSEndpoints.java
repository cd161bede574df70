/*
 * Registers this EC2 instance as an https endpoint of an SNS topic, and can remove such a
 * subscription by its ARN. subscribeEndpoint takes the topic ARN and the environment id from
 * system properties. It asks EC2 for the instance whose IP address matches this host's, and builds
 * the endpoint URL from that instance's public DNS name. Both public methods get their clients
 * from CloudUtils, never throw, and report the outcome as a boolean.
 */
package com.solvavo.middleware.cloud;

import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class SubscribeSNSEndpoints {

	/**
	 * Read from the SNS_TOPIC_ARN system property once at class load, so a value set after that is
	 * not seen.
	 */
	private static String topicName =  System.getProperty("SNS_TOPIC_ARN") ;
    private static final Logger logger = Logger.getLogger(SubscribeSNSEndpoints.class);

	
	public static String getTopicName() {
		return topicName;
	}

	/**
	 * Subscribes the endpoint of the cloud instance to the SNS to get push messages
	 * @param contextPath
	 * @return true if the subscription was created
	 */
	public static boolean subscribeEndpoint(String contextPath  )
	{
		AmazonSNSClient snsClient = null;
		AmazonEC2Client ec2Client = null;
		try
		{
			snsClient = CloudUtils.getAmazonSNSClient();
			ec2Client = CloudUtils.getAmazonEC2Client();
			String _DenvironmentID = null;
			String endpoint = null;
			// Both clients and a non-blank topic ARN are required before any remote call is made.
			if (snsClient == null || ec2Client == null || topicName == null || topicName.trim().length() == 0)
			{
				logger.error("Can not continue SNS Subscription. Amazon Credenials are invalid or topicarn is null");
				return false;
			}
			String topicArn = topicName.trim();
			
			//Presute that AMAZON_EBS_ID is there in -D parameter
			if(System.getProperty("AMAZON_EBS_ID") == null)
			{
				logger.error("AMAZON_EBS_ID is NULL. Please provide -D parameter for environment.name");
				return false;
			}
			else
			{
				// This value must appear somewhere in the text form of the matching EC2 instance.
				_DenvironmentID = System.getProperty("AMAZON_EBS_ID");
			}
			logger.debug("Creating Subscription "+ contextPath);
			// Null here means no instance matched or the lookup failed.
			String publicDns = getAmazonInstancePublicDNS(ec2Client,_DenvironmentID);
			if (publicDns != null) 
			{
				if(contextPath != null)
				{
					// contextPath is appended as is, so it must start with "/": DNS "<dns>" and
					// "/app" give "<dns>/app/SNSSubscription".
					endpoint = publicDns + contextPath +"/SNSSubscription";
				}
				else
				{
					logger.debug("Contextpath or appId was null. So creating subscription without appID");
					endpoint = publicDns + "/SNSSubscription";
				}

				logger.debug("Endpoint : " + endpoint);
				logger.debug("---------------------------------------------------------------------");

				SubscribeRequest subscribeReq = new SubscribeRequest().withTopicArn(topicArn).withProtocol("https").withEndpoint(endpoint);
				SubscribeResult subResult = snsClient.subscribe(subscribeReq);
				// The subscription ARN is only logged and not returned, so callers get no handle
				// from this method.
				String subscriptionArn = subResult.getSubscriptionArn();

				logger.debug("Subscription ARN  : " + subscriptionArn);
				logger.debug("SUCCESSFULLY Created SNS Subscription with endpoint : "+ endpoint);
				return true;
			}
			else
			{
				logger.error("ERROR : Can not find Endpoint to Subscribe");
				return false;
			}
		}
		catch(Exception e)
		{
			// Any failure from the clients or the subscribe call yields false.
			logger.error("Error while subscribing topic : ",e);
			return false;
		}
	}

	/**
	 * Finds the public DNS of the present EC2 Instance
	 * @param ec2Client
	 * @param _DenvironmentName
	 * @return public DNS prefixed with https://, or null if not found
	 */
	private static String getAmazonInstancePublicDNS(AmazonEC2Client ec2Client,String _DenvironmentName)
	{
		String publicDns = null;
		try
		{
			// This host's own address, compared below with each instance's private and public IP.
			String address = InetAddress.getLocalHost().getHostAddress();
			logger.debug("Instance IP : " + address);
			// Describes instances without filters, so every reservation the client can see is
			// scanned here.
			DescribeInstancesResult reservList = ec2Client.describeInstances();
			List<Reservation> list = reservList.getReservations();
			for (Iterator<Reservation> it = list.iterator(); it.hasNext();)
			{
				Reservation data = it.next();
				for (Instance inst : data.getInstances())
				{
					String instance = inst.toString();

					// An instance matches when one of its IPs equals this host's address and its
					// toString text contains the environment id. Checking both keeps the match to
					// this instance within the given environment.
					if ((address.trim().equals(inst.getPrivateIpAddress()) || address.trim().equals(inst.getPublicIpAddress()))
							&& instance.contains(_DenvironmentName.trim()))
					{

						logger.debug("Entire Instance data : " + instance);
						// The scheme is added here, so callers receive a full https base URL.
						publicDns = "https://" + inst.getPublicDnsName().trim();
						logger.debug("Instances public DNS : "+publicDns);
						break;
					}
				}
				// Stops scanning further reservations once the inner loop found a match.
				if (publicDns != null)
				{
					break;
				}
			}
		}
		catch (UnknownHostException e)
		{
			logger.error("Couldn't fetch instance's private Ip",e);
		}
		catch(Exception e)
		{
			logger.error("error while publish dns ",e);
		}
		// Null when nothing matched or an exception was logged above.
		return publicDns;
	}
	

	/**
	 * Un-subscribs the endpoint of the cloud instance to the SNS
	 * @param subscriptionArn
	 * @return status
	 */
	public static boolean unsubscribeEndpoint(String subscriptionArn)
	{
		// The result stays false unless the unsubscribe call returns without throwing.
		boolean status = false;
		try
		{
			AmazonSNSClient snsClient = CloudUtils.getAmazonSNSClient();

			if (snsClient == null)
			{
				logger.error("Can not continue SNS Un-Subscription. Amazon Credenials are invalid");
				return status;
			}

			// The ARN is passed through unchecked. Any error from SNS is caught below and leaves
			// the status false.
			snsClient.unsubscribe(new UnsubscribeRequest().withSubscriptionArn(subscriptionArn));
			logger.debug("Sucessfully unsubscribed the given subscriptionArn: "+ subscriptionArn);
			status = true;

		}
		catch(Exception e)
		{
			logger.error("error while unscribing sns",e);
		}

		return status;
	}
}
