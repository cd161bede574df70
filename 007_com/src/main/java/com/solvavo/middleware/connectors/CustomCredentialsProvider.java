package com.solvavo.middleware.connectors;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.log4j.Logger;

/**
 *
 *Custom implementation of org.apache.http.client.CredentialsProvider
 *to handle basic and NTLM authentication for HttpClient
 * 
 */
public class CustomCredentialsProvider implements CredentialsProvider {

  private static final Logger LOGGER = Logger.getLogger(CustomCredentialsProvider.class);
  private final String user;
  private final String pwd;
  /**
   * Not final: a blank host is replaced with the local host name the first time NTLM or negotiate
   * credentials are asked for.
   */
  private String host;
  private final String domain;

  
  /**
 * @param user user name
 * @param pwd password
 * @param host host
 * @param domain domain
 */
public CustomCredentialsProvider(String user, String pwd, String host, String domain) {
     this.user = user;
	 this.pwd = pwd;
	 this.host = host;
	 this.domain = domain;
 }
  
  /* (non-Javadoc)
  	 * @see org.apache.http.client.CredentialsProvider#setCredentials(org.apache.http.auth.AuthScope, org.apache.http.auth.Credentials)
  	 */
 @Override
 public void setCredentials(AuthScope authscope, Credentials credentials){
	  //Not implemented.
  }

  /* (non-Javadoc)
   * @see org.apache.http.client.CredentialsProvider#getCredentials(org.apache.http.auth.AuthScope)
   */
  public Credentials getCredentials(AuthScope authScope) {
     //Authentication scope may not be null.
     if (authScope == null) throw new IllegalArgumentException("Authentication scope may not be null");

     Credentials credentialsTemp;

     //Check the authentication scheme or scope
     if("NTLM".equalsIgnoreCase(authScope.getScheme()) || "negotiate".equalsIgnoreCase(authScope.getScheme())){
         // If the local host lookup fails, host stays blank and is passed to NTCredentials as is.
         if(StringUtils.isEmpty(host)){
        	 try{
        		 host = InetAddress.getLocalHost().getHostName();
        	 }catch(UnknownHostException e){
        		 //continue and keep host blank.
        		 LOGGER.warn("error in getting credentials", e);
        	 }
         }
         NTCredentials ntCredentials = new NTCredentials(user, pwd, host, domain);
       	 credentialsTemp = ntCredentials;
        	        	
         return credentialsTemp;
     } else if("Basic".equalsIgnoreCase(authScope.getScheme()) || 
    		 "Digest".equalsIgnoreCase(authScope.getScheme())){
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, pwd);

        credentialsTemp = credentials;
     } else {
        // Returning null tells HttpClient there are no credentials for this scheme.
        credentialsTemp = null; //unsupported scheme
     }
     return credentialsTemp;
  }

  public void clear() {
      //Not implemented.
  }
}
