/*
 * Sends one outbound HTTP call for a data request and stores the result on the
 * DataControllerResponse. execute picks the HTTP verb from configuration, or from whether a
 * message is present, then routes GET and POST either to the HttpClient 3 methods (when NTLM mode
 * is on) or to the HttpComponents methods; PUT and DELETE always use HttpComponents. Each sender
 * adds the caller's headers and builds a body from the upload files, the raw message or parsed
 * form pairs. It then executes the call, leaves the response text, status and encoding on the
 * response, and throws a ConnectorException for any status outside a fixed accepted set. The NTLM
 * mode property, the debug flag and cookie masking are read once when the class loads.
 */
package com.solvavo.middleware.common;

import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.connectors.ConnectorUtils3;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * Default DataProvider; subclasses can override the protected senders, the header copying and the
 * body builders to change a single step while keeping the dispatch in execute.
 */
public class DefaultDataProvider implements DataProvider {
	
	private static final Logger logger = Logger.getLogger(DefaultDataProvider.class);
	/**
	 * Read once at class load, so a log level changed at runtime does not turn the debug logging
	 * in this class on or off.
	 */
	private static final boolean isDebug = logger.isDebugEnabled();

	protected static final String CONTENT_TYPE = "text/xml";
	
	public static final String AUTHENTICATION_MODE = "kony.proxy.authentication.mode";
	/**
	 * System property captured once at class load; setting it later has no effect on
	 * isNTLMEnabled.
	 */
	private static final String AUTHENTICATION_MODE_VALUE = System.getProperty(AUTHENTICATION_MODE);
	private static final String AUTHENTICATION_MODE_NTLM = "NTLM";

    public static final String SERVER_AUTH_MODE = "server.auth.mode";

	/**
	 * Fixed at class load: when the validation key list contains "cookies", cookie values written
	 * to the debug log are masked.
	 */
	private static final boolean maskCookies  = MiddlewareValidationListener.getKeyList().contains("cookies");

	/**
	 * Entry point; every call ends in exactly one of the six sender methods, or in an exception
	 * from valueOf when the verb name is not a constant of MWConstants.HTTP_METHODS.
	 */
	@Override
	public void execute(String urlString,
			DataControllerRequest request,
			DataControllerResponse response,
			String message,
			Map<String, String> headerMap,
			List<File> filesToUpload,
			HashMap configMap) throws ConnectorException {
		String httpMethod = (String) configMap.get("http.method");
		String serverAuthMode = (String)configMap.get(SERVER_AUTH_MODE);

		// Blank verb: a null or whitespace-only message gives GET, anything else gives POST, so
		// "a=1" with no http.method is posted.
		if(StringUtils.isBlank(httpMethod)){
			// no http.method declared in the connection - identify based on message
			httpMethod = (message == null || message.trim().length() == 0) ? MWConstants.HTTP_METHODS.GET.name()
					: MWConstants.HTTP_METHODS.POST.name();
		}else {
			// Upper-casing lets the config say "put" or "Post" and still match the enum constant
			// names in valueOf.
			httpMethod = StringUtils.upperCase(httpMethod);
		}

		// valueOf is case sensitive and throws IllegalArgumentException for a name it does not
		// know, so unknown verbs fail here before any request is built.
		switch(MWConstants.HTTP_METHODS.valueOf(httpMethod)){
			case GET:
				// NTLM applies when either the JVM-wide property or this connection's
				// server.auth.mode equals "NTLM" ignoring case; only GET and POST have HttpClient
				// 3 variants.
				if(isNTLMEnabled(serverAuthMode)){
					getResponseByGetClient3(request, response, urlString, configMap, message, filesToUpload, headerMap);
				}else {
					getResponseByGet(request, response, urlString, configMap, message, filesToUpload, headerMap);
				}
				break;
			case POST:
				if(isNTLMEnabled(serverAuthMode)){
					getResponseByPost3(request, response, urlString, configMap, message, filesToUpload, headerMap);
				}else {
					getResponseByPost(request, response, urlString, configMap, message, filesToUpload, headerMap);
				}
				break;
			// PUT and DELETE never check NTLM mode and always go through
			// ConnectorUtils.executeHttpMethod.
			case PUT:
				getResponseByPut(request, response, urlString, configMap, message, filesToUpload, headerMap);
				break;
			case DELETE:
				getResponseByDelete(request, response, urlString, configMap, message, filesToUpload, headerMap);
				break;
		}
	}

    /**
     * Makes a POST request using Apache HTTP services client 3 and retrieves the response.
     * Supports request params to be passed as a string.
     * @param request
     * @param response
     * @param urlString
     * @param configMap
     * @param message
     * @throws com.solvavo.middleware.exceptions.ConnectorException
     */
    private void getResponseByPost3(DataControllerRequest request, DataControllerResponse response, String urlString,
                                  HashMap configMap, String message, List<File> filesToUpload,Map<String, String> headerMap) throws ConnectorException {
        InputStream in;
        String serviceId = request.getParameter("serviceID");
        try {
            PostMethod postMethod = new PostMethod(urlString);
            // The body encoding is taken from the responseEncoding config entry, falling back to
            // UTF-8; the same key and default are used by every sender.
            String requestEncoding = configMap.get("responseEncoding")!=null? (String)configMap.get("responseEncoding"):"UTF-8";
            populateHeaders(postMethod,headerMap,configMap);
            RequestEntity entity =null;
            // When files are present the message is ignored and each file becomes one part named
            // after its file name.
            if(filesToUpload.size() > 0){
                Part[] part = new Part[filesToUpload.size()];
                for(int i=0; i<filesToUpload.size();i++) {
                    part[i] = new FilePart(filesToUpload.get(i).getName(), filesToUpload.get(i));
                }
                // No multipart parameters are passed, so the multipart entity carries only the
                // file parts.
                entity = new MultipartRequestEntity(part,null);
            }else {
                // Without files the body comes from buildRequestEntity, which throws for
                // form-style messages.
                entity = buildRequestEntity(request, message, configMap, headerMap, requestEncoding);
            }
            if(entity != null){
                postMethod.setRequestEntity(entity);
            }
            Session session = request.getSession(false);
            BasicCookieStore cookieStore = new BasicCookieStore();
            if (session != null) {
                List<Cookie> cookies = (List<Cookie>) session.getAttribute("KCookie");
                for (int i = 0; cookies != null && i < cookies.size(); i++) {
                    Cookie cookie =(Cookie) cookies.get(i);
                    cookieStore.addCookie(cookie);
                    if (isDebug) {
                        logger.debug("Cookies returned: Name:" + cookie.getName() + " Value: "+(maskCookies? MiddlewareUtils.maskString(cookie.getValue()):cookie.getValue()));
                    }
                }
            }
            // The HttpClient 3 client is obtained per call from ConnectorUtils3 with the possibly
            // null session, since getSession(false) does not create one.
            HttpClient httpClient3Client = ConnectorUtils3.getHttpClient(urlString, session, configMap, request);
            httpClient3Client.executeMethod(postMethod);
            in = postMethod.getResponseBodyAsStream();
            // The body is read fully into a string before releaseConnection below; reading the
            // stream after the release would no longer give the content.
            String responseString = ConnectorUtils3.stream2String(in);
            response.setResponse(responseString);
            response.setCharsetEncoding(postMethod.getResponseCharSet());
            response.setStatusCode(postMethod.getStatusCode());
            // Response cookies are taken from the client and method state through ConnectorUtils3
            // and handed to the response in converted form.
            response.setCookies(ConnectorUtils3.retrieve3_1Converted4_1_Cookies(httpClient3Client, session, postMethod));

            // The status is read into a local before the connection is released and is then used
            // only for the accept-or-throw decision.
            int statusCode = postMethod.getStatusCode();
            //release connection
            postMethod.releaseConnection();
            // success and server-error codes are accepted, any other status is a failure
            switch (statusCode) {
                // Only the listed codes pass: for example 404 or 302 reaches default and throws
                // error 8009 with that status, and so do 207 and 512 since they are not listed.
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 507:
                case 508:
                case 509:
                case 510:
                case 511:
                case 598:
                case 599:
                    break;
                default:
                    throw new ConnectorException(ConnectorUtils.class.getSimpleName(), "8009",
                            statusCode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statusCode);
            }

        } catch (java.io.IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service " + serviceId + " while obtaining response: "
                    + ex.getMessage(), ex);
            // I/O failures are reported with code 9001 after the full message and trace go through
            // maskTrace; the thrown exception carries only the service id.
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId + " while obtaining response");
        } catch (Exception e) {
            MiddlewareUtils.maskTrace("MW9002 IOException occurred for service " + serviceId + " while obtaining response: "
                    + e.getMessage(), e);
            throw new ConnectorException("plainxmlserviceConnector", "9002",
                    "Exception occured for service " + serviceId + " while obtaining response");
        }
    }

    /**
     * Makes a GET request using Apache HTTP services client 3 and retrieves the response
     * @param request
     * @param response
     * @param urlString
     * @param configMap
     * @param message
     * @throws ConnectorException
     */
    private void getResponseByGetClient3(DataControllerRequest request, DataControllerResponse response,
                                         String urlString, HashMap configMap, String message, List<File> filesToUpload,
                                         Map<String, String> headerMap) throws ConnectorException {
        // The service id is read from the request parameter "serviceID" solely for log and
        // exception messages; null gives the text "null".
        String serviceId = request.getParameter("serviceID");
        try {
            GetMethod method = new GetMethod(urlString);
            populateHeaders(method, headerMap, configMap);
            InputStream in = null;
            Session session = request.getSession(false);
            // Unlike the POST variant, this path sends only headers, so any message or files
            // passed in do not reach the server.
            HttpClient httpClient3Client = ConnectorUtils3.getHttpClient(urlString, session, configMap, request);
            httpClient3Client.executeMethod(method);
            in = method.getResponseBodyAsStream();
            String responseString = ConnectorUtils3.stream2String(in);
            response.setResponse(responseString);
            response.setCharsetEncoding(method.getResponseCharSet());
            response.setStatusCode(method.getStatusCode());

            int statusCode = method.getStatusCode();
            //release connection
            method.releaseConnection();
            // success and server-error codes are accepted, any other status is a failure
            switch (statusCode) {
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                case 206:
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                case 507:
                case 508:
                case 509:
                case 510:
                case 511:
                case 598:
                case 599:
                    break;
                default:
                    throw new ConnectorException(ConnectorUtils.class.getSimpleName(), "8009",
                            statusCode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statusCode);
            }
        } catch (IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service " + serviceId + " while obtaining response: "
                    + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId + " while obtaining response");
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace("MW9002 IOException occurred for service " + serviceId + "while obtaining response: "
                    + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9002",
                    "IOException occurred for service " + serviceId + " while obtaining response");
        }
    }

	/**
	 * DELETE goes out without a body; executeHttpMethod fills the response, and the status checked
	 * below is read back from it.
	 */
	protected void getResponseByDelete(DataControllerRequest request, DataControllerResponse response, String urlString,
					   Map configMap, String message, List<File> filesToUpload,Map<String, String> headerMap) throws ConnectorException {
		String serviceId = request.getParameter("serviceID");
		try {
			HttpDelete httpDelete = new HttpDelete(urlString);
			populateHeaders(httpDelete,headerMap,configMap);
			// Passed to executeHttpMethod even though DELETE has no body; the value follows the
			// same responseEncoding rule as the other senders.
			String requestEncoding = configMap.get("responseEncoding")!=null? (String)configMap.get("responseEncoding"):"UTF-8";
			ConnectorUtils.executeHttpMethod(httpDelete, configMap, request, response, requestEncoding);
			// The status comes from the response object filled by executeHttpMethod, not from the
			// HttpDelete itself.
			int statusCode = response.getStatusCode();
			// success and server-error codes are accepted, any other status is a failure
			switch (statusCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
				case 505:
				case 506:
				case 507:
				case 508:
				case 509:
				case 510:
				case 511:
				case 598:
				case 599:
					break;
				default:
					throw new ConnectorException(ConnectorUtils.class.getSimpleName(), "8009",
							statusCode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statusCode);
			}
		} catch (java.io.IOException ex) {
			MiddlewareUtils.maskTrace("MW9001 IOException occurred for service " + serviceId + " while obtaining response: "
					+ ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
					"IOException occurred for service " + serviceId + " while obtaining response");
		}
	}

	/**
	 * Method for making a put request using Apache HttpComponents and getting the response.
	 * @param request
	 * @param response
	 * @param urlString
	 * @param configMap
	 * @param message
	 * @throws ConnectorException
	 */
	protected void getResponseByPut(DataControllerRequest request, DataControllerResponse response, String urlString,
					   Map configMap, String message, List<File> filesToUpload,Map<String, String> headerMap) throws ConnectorException {
		String serviceId = request.getParameter("serviceID");
		try {
			HttpPut put = new HttpPut(urlString);
			populateHeaders(put, headerMap, configMap);
			String requestEncoding = configMap.get("responseEncoding")!=null? (String)configMap.get("responseEncoding"):"UTF-8";;
			HttpEntity entity=null;
			// BROWSER_COMPATIBLE multipart mode; each file is added as a FileBody under its own
			// file name, so two files with the same name give two parts with equal names.
			if(filesToUpload.size() > 0){
				MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				for (File file : filesToUpload) {
					FileBody bin = new FileBody(file);
					mpe.addPart(file.getName(), bin);
				}
				entity = mpe;
			}else {
				// buildMessageEntity may return null (empty message, or a non-JSON content type
				// with an XML-looking body), in which case the PUT is sent without an entity.
				entity = buildMessageEntity(request, message, configMap, headerMap, requestEncoding);
			}
			if(entity != null){
				put.setEntity(entity);
			}
			ConnectorUtils.executeHttpMethod(put, configMap, request, response,requestEncoding);
			int statusCode = response.getStatusCode();
			// success and server-error codes are accepted, any other status is a failure
			switch (statusCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
				case 505:
				case 506:
				case 507:
				case 508:
				case 509:
				case 510:
				case 511:
				case 598:
				case 599:
					break;
				default:
					throw new ConnectorException(ConnectorUtils.class.getSimpleName(), "8009",
							statusCode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statusCode);
			}
		} catch (java.io.IOException ex) {
			MiddlewareUtils.maskTrace("MW9001 IOException occurred for service " + serviceId + " while obtaining response: "
					+ ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
					"IOException occurred for service " + serviceId + " while obtaining response");
		}
	}

	/**
	 * Method for making a post request using Apache HttpComponents and getting the response.
	 * @param request
	 * @param response
	 * @param urlString
	 * @param configMap
	 * @param message
	 * @throws ConnectorException
	 */
	protected void getResponseByPost(DataControllerRequest request, DataControllerResponse response, String urlString,
					   Map configMap, String message, List<File> filesToUpload,Map<String, String> headerMap) throws ConnectorException {
		String serviceId = request.getParameter("serviceID");
		try {
			HttpPost post = new HttpPost(urlString);
			String requestEncoding = configMap.get("responseEncoding")!=null? (String)configMap.get("responseEncoding"):"UTF-8";;
			// Headers are added before the entity is set; a content-type in headerMap is also what
			// buildMessageEntity uses to choose the body format.
			populateHeaders(post,headerMap,configMap);
			HttpEntity entity=null;
			if(filesToUpload.size() > 0){
				MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				for (File file : filesToUpload) {
					FileBody bin = new FileBody(file);
					mpe.addPart(file.getName(), bin);
				}
				entity = mpe;
			}else {
				// Same body rules as PUT: raw string for JSON or no content type, URL-encoded form
				// for form-like messages, otherwise no body.
				entity = buildMessageEntity(request, message, configMap, headerMap, requestEncoding);
			}
			if(entity != null){
				post.setEntity(entity);
			}
			ConnectorUtils.executeHttpMethod(post, configMap, request, response, requestEncoding);
			// Only IOException is translated here; exceptions thrown by executeHttpMethod of other
			// kinds propagate unchanged.
			int statusCode = response.getStatusCode();
			// success and server-error codes are accepted, any other status is a failure
			switch (statusCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
				case 505:
				case 506:
				case 507:
				case 508:
				case 509:
				case 510:
				case 511:
				case 598:
				case 599:
					break;
				default:
					throw new ConnectorException(ConnectorUtils.class.getSimpleName(), "8009",
							statusCode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statusCode);
			}
		} catch (java.io.IOException ex) {
			MiddlewareUtils.maskTrace("MW9001 IOException occurred for service " + serviceId + " while obtaining response: "
					+ ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
					"IOException occurred for service " + serviceId + " while obtaining response");
		}
	}

	/**
	 * Method for making a get request using Apache HttpComponents and getting the response.
	 * @param request
	 * @param response
	 * @param urlString
	 * @param configMap
	 * @param message
	 * @throws ConnectorException
	 */
	protected void getResponseByGet(DataControllerRequest request, DataControllerResponse response, String urlString,
					   Map configMap, String message,List<File> filesToUpload,Map<String, String> headerMap) throws ConnectorException {
		String serviceId = request.getParameter("serviceID");
		try {
			HttpGet method = new HttpGet(urlString);
			populateHeaders(method,headerMap,configMap);
			String requestEncoding = configMap.get("responseEncoding")!=null? (String)configMap.get("responseEncoding"):"UTF-8";;
			// GET carries no entity; message and files are not used on this path.
			ConnectorUtils.executeHttpMethod(method, configMap, request, response, requestEncoding);
			int statusCode = response.getStatusCode();
			// success and server-error codes are accepted, any other status is a failure
			switch (statusCode) {
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 500:
				case 501:
				case 502:
				case 503:
				case 504:
				case 505:
				case 506:
				case 507:
				case 508:
				case 509:
				case 510:
				case 511:
				case 598:
				case 599:
					break;
				default:
					throw new ConnectorException(ConnectorUtils.class.getSimpleName(), "8009",
							statusCode, "Request unsuccessful for service " + serviceId + ", server responded with status code " + statusCode);

			}
		} catch (java.io.IOException ex) {
			MiddlewareUtils.maskTrace("MW9001 IOException occurred for service " + serviceId + " while obtaining response: "
					+ ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
					"IOException occurred for service " + serviceId + " while obtaining response");
		}
	}

	/**
	 * Copies every headerMap entry onto an HttpComponents request with addHeader, in the map's
	 * iteration order; headerMap must not be null because size() is called on it.
	 */
	protected void populateHeaders(HttpUriRequest request, Map<String, String> headerMap, Map configMap){
		if(headerMap.size() > 0){
			Set<String> keySet = headerMap.keySet();
			Iterator<String> itr = keySet.iterator();
			while(itr.hasNext()){
				String key = itr.next();
				request.addHeader(key, headerMap.get(key));
			}
        }
    }

    /**
     * HttpClient 3 counterpart of the overload above, using addRequestHeader; the overload is
     * chosen by the static type of the method object passed in.
     */
    protected void populateHeaders(HttpMethodBase request, Map<String, String> headerMap, Map configMap){
	    if(headerMap.size() > 0){
			Set<String> keySet = headerMap.keySet();
			Iterator<String> itr = keySet.iterator();
			while(itr.hasNext()){
				String key = itr.next();
				request.addRequestHeader(key, headerMap.get(key));
			}
        }
    }

    /**
     * Returns the HttpComponents body for POST and PUT, or null when the message yields none.
     */
    protected HttpEntity buildMessageEntity(DataControllerRequest request, String message, Map configMap, Map<String, String> headerMap,
											String requestEncoding) throws UnsupportedEncodingException {
		HttpEntity entity=null;
		// Null or empty message returns null at once, so the request is sent with no entity.
		if (message != null && message.length() > 0) {
			// The header is looked up under the exact key "content-type"; when it is missing or
			// "application/json" the message is sent as-is, labelled with that type or with
			// text/xml by default.
			if (headerMap.get("content-type") == null || "application/json".equals(headerMap.get("content-type"))) {
				String contentType = (headerMap.get("content-type") != null) ? headerMap.get("content-type")
						: CONTENT_TYPE;
				entity = new StringEntity(message,contentType, requestEncoding);
			} else {
				// These two positions decide whether an untyped or non-JSON message looks like
				// form data or markup.
				int eqIdx = message.indexOf("=");
				int lsIdx = message.indexOf("<");
				// Form parsing applies when the type is form-urlencoded, or when '=' occurs before
				// any '<': "a=1&b=2" has '=' at 1 and no '<', so it is parsed, while "<x a='1'/>"
				// has '<' at 0 before '=' at 5, so it is not and null is returned.
				if ("application/x-www-form-urlencoded".equals(headerMap.get("content-type")) ||
						(eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1))) {
					// The delimiter comes from the request parameter "paramdelimiter" when it is
					// non-empty, otherwise "&".
					String paramDelimiter = (request.getParameter("paramdelimiter") != null &&
							request.getParameter("paramdelimiter").length() != 0)
							? request.getParameter("paramdelimiter") :  "&";
 					// split takes a regular expression, so the delimiter is quoted to make a
 					// delimiter such as "|" or "." match as a literal string.
 					String[] nameValues = message.split(Pattern.quote(paramDelimiter));
					if (nameValues != null && nameValues.length > 0) {
						List<NameValuePair> parameters = new ArrayList<>(nameValues.length);
						for (int idx = 0; idx < nameValues.length; idx++) {
							// Each piece splits at its first '=' only, so "b=x=y" gives name "b"
							// and value "x=y"; a piece without '=' such as "flag" is dropped.
							int firstEqualIdx = nameValues[idx].indexOf("=");
							if(firstEqualIdx != -1){
								String name = nameValues[idx].substring(0, firstEqualIdx);
								String value = nameValues[idx].substring(firstEqualIdx + 1);
								if (isDebug) {
									logger.debug("**********post param name: " + name);
									// Values whose names are in the validation key list are masked
									// before logging; names are always logged as they are.
									if (MiddlewareValidationListener.getKeyList().contains(name)) {
										logger.debug("**********post param value: " + MiddlewareUtils.maskString(value));
									} else {
										logger.debug("**********post param value: " + value);
									}
								}
								parameters.add(new BasicNameValuePair(name, value));
							}
						}
						// Names and values are added as they appear in the message and encoded by
						// UrlEncodedFormEntity in requestEncoding; if every piece lacked '=' the
						// entity is an empty form.
						entity = new UrlEncodedFormEntity(parameters, requestEncoding);
					}
				}

			}
		}
		// Null when no branch built an entity; callers then skip setEntity.
		return entity;
	}

    /**
     * HttpClient 3 counterpart of buildMessageEntity used by the NTLM POST path; it either returns
     * a string entity or throws.
     */
    protected RequestEntity buildRequestEntity(DataControllerRequest request, String message, Map configMap, Map<String, String> headerMap,
                                        String requestEncoding) throws UnsupportedEncodingException, ConnectorException {
        StringRequestEntity entity = null;
        String serviceId = request.getParameter("serviceID");
        // Same content-type choice as buildMessageEntity: missing or JSON sends the message as-is,
        // typed as given or as text/xml.
        if (headerMap.get("content-type") == null || "application/json".equals(headerMap.get("content-type"))) {
            String contentType = (headerMap.get("content-type") != null) ? headerMap.get("content-type") : CONTENT_TYPE;
            entity = new StringRequestEntity(message,contentType, requestEncoding);
        } else {
            // The message is dereferenced here without the null and empty check that
            // buildMessageEntity has.
            int eqIdx = message.indexOf("=");
            int lsIdx = message.indexOf("<");
            if ("application/x-www-form-urlencoded".equals(headerMap.get("content-type")) ||
                    (eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1))) {
                String paramDelimiter = (request.getParameter("paramdelimiter") != null &&
                        request.getParameter("paramdelimiter").length() != 0)
                        ? request.getParameter("paramdelimiter") :  "&";
                String[] nameValues = message.split(paramDelimiter);
                if (nameValues != null && nameValues.length > 0) {
                    List<NameValuePair> parameters = new ArrayList<>(nameValues.length);
                    for (int idx = 0; idx < nameValues.length; idx++) {
                        int firstEqualIdx = nameValues[idx].indexOf("=");
                        if(firstEqualIdx != -1){
                            String name = nameValues[idx].substring(0, firstEqualIdx);
                            String value = nameValues[idx].substring(firstEqualIdx + 1);
							if (isDebug) {
								logger.debug("**********post param name: " + name);
								if (MiddlewareValidationListener.getKeyList().contains(name)) {
									logger.debug("**********post param value: " + MiddlewareUtils.maskString(value));
								} else {
									logger.debug("**********post param value: " + value);
								}
							}
                            // The pairs are collected and logged, but the throw that follows means
                            // none of them is sent.
                            parameters.add(new BasicNameValuePair(name, value));
                        }
                    }
                    // form parameters are not supported with HttpClient 3
                    throw new ConnectorException("URLEncodedForm Parameters for service " + serviceId,
                            "9001","URL Encoded parameters functionality using HTTPClient3 is unknown under NTLM AuthenticationMode");
                }
            }
        }
        // Reached with an entity from the string branch, or with null when the content type is
        // neither JSON nor form and the message is not form-like.
        return entity;
    }

    /**
     * True when either the JVM property captured at class load or the per-connection mode equals
     * "NTLM" ignoring case; a null argument compares as false.
     */
    static boolean isNTLMEnabled(String serverAuthMode){
        return AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(AUTHENTICATION_MODE_VALUE)
                || AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(serverAuthMode);
    }
}
