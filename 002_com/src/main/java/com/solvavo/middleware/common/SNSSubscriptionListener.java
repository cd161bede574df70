/*
 * Ties an SNS endpoint subscription to the web application's lifecycle. On startup it subscribes a
 * path built from the configured app ID, and on shutdown it unsubscribes using the stored
 * subscription ARN. The ARN sits in a static field written through setSubscriptionArn, and
 * unsubscribing is skipped while it is null.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.cloud.SubscribeSNSEndpoints;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

public class SNSSubscriptionListener implements ServletContextListener{
	private static final Logger logger = Logger.getLogger(SNSSubscriptionListener.class);
	
	/**
	 * Null until setSubscriptionArn is called; being static, one value is shared by every instance
	 * of this listener.
	 */
	private static String subscriptionArn= null;

    public SNSSubscriptionListener() {
    }

    public void contextDestroyed(ServletContextEvent arg0)  { 
    	logger.debug("subscriptionArn:"+subscriptionArn);
    	// A subscription ARN is present only if the SNS subscription succeeded
    	if(MiddlewareValidationListener.isCloudSupport() && subscriptionArn != null){
    		SubscribeSNSEndpoints.unsubscribeEndpoint(subscriptionArn);
    	}    	         	
    }

    public void contextInitialized(ServletContextEvent arg0)  { 
    	
    	
    	// Holds the app ID init parameter; a missing or blank value skips subscribing.
    	String contextPath = arg0.getServletContext().getInitParameter(MWConstants.APP_ID);	
    	
    	// If cloud support is enabled and an app ID is configured, subscribe to Amazon SNS
    	if(MiddlewareValidationListener.isCloudSupport() && contextPath != null && contextPath.trim().length() > 0){
    		// A slash is prepended, so an app ID of orders subscribes "/orders".
    		SubscribeSNSEndpoints.subscribeEndpoint("/"+contextPath);
    	}else{
    		logger.debug("CAN NOT Subscribe to Amazon SNS. Cloud Support is Disabled for : "+ MiddlewareValidationListener.getContextpathORappId());
    	}       	
    	   	
    }

    public static String getSubscriptionArn() {
    	return subscriptionArn;
    }
    
    public static void setSubscriptionArn(String subscriptionArn) {
    	logger.debug("subscriptionArn:"+subscriptionArn);
    	SNSSubscriptionListener.subscriptionArn = subscriptionArn;
    }
}
