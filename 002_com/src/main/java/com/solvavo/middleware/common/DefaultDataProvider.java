/*
 * Sends one outbound HTTP call for a service request and records its outcome on the request.
 * execute picks the HTTP method and hands off to a handler for that method. Each handler builds an
 * Apache HttpClient request and copies headers onto it with populateHeaders. For PATCH, PUT,
 * DELETE and POST it attaches a body from prepareEntity. It then runs the request through
 * ConnectorUtils.executeHttpMethod and converts the response status into an "opstatus" attribute
 * with processStatusCodes. The class also keeps a list of event observers, created on first
 * registration, and passes itself as the notifier to the HTTP utility.
 */
package com.solvavo.middleware.common;

import com.wellato.adapter.event.DataAdapterEvent;
import com.wellato.adapter.event.DataAdapterEventNotifier;
import com.wellato.adapter.event.DataAdapterEventObserver;
import com.solvavo.http.client.methods.HttpConnect;
import com.solvavo.http.client.methods.KonyHttpDelete;
import com.solvavo.middleware.connectors.ConnectorUtils;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.ConnectorException;
import com.solvavo.middleware.utilities.CookieUtils;
import com.solvavo.middleware.utilities.EncodeUtils;
import com.solvavo.middleware.utilities.MiddlewareUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

/**
 * This implementation consumes services from the
 * underlying services over HTTP.
 */
public class DefaultDataProvider implements DataProvider,
    DataAdapterEventNotifier {

    /**
     * The LOGGER.
     */
    private static final Logger LOGGER = Logger.getLogger(DefaultDataProvider.class);

   /**
    * Name of the JVM system property whose value is captured once in AUTHENTICATION_MODE_VALUE.
    */
   public static final String AUTHENTICATION_MODE = "kony.proxy.authentication.mode";
    /**
     * Read once when the class is initialised, so later changes to the system property are not
     * seen; null when the property is unset, which isNTLMEnabled treats as not NTLM.
     */
    private static final String AUTHENTICATION_MODE_VALUE = System.getProperty(AUTHENTICATION_MODE);
    public static final String SERVER_AUTH_MODE = "server.auth.mode";
    /**
	 * The Pattern for cookiePattern.
	 */
	Pattern cookiePattern = Pattern.compile("([^=]+)=([^\\;]*);?\\s?");

	/**
	 * The Constant OPSTATUS.
	 */
	private static final String OPSTATUS = "opstatus";

	/**
	 * The Constant ERR_MSG.
	 */
    private static final String ERR_MSG = "errmsg";
    /**
     * Compared ignoring case, so "ntlm" and "Ntlm" also enable NTLM in isNTLMEnabled.
     */
    private static final String AUTHENTICATION_MODE_NTLM = "NTLM";
    /**
     * Stays null until the first register call; notify and unregister both check for null, so they
     * are no-ops before any observer is registered.
     */
    private List<DataAdapterEventObserver> observers;

    /**
     * Raw types are needed because the config is handled as a raw HashMap and passed on to
     * handlers that take raw maps.
     */
    @SuppressWarnings("rawtypes")
    @Override
	public void execute(String urlString, DataControllerRequest request,
			DataControllerResponse response, String message,
			Map<String, String> headerMap, List<File> filesToUpload, Map<String, Object> config)
			throws ConnectorException {
	    // A caller's HashMap is reused as is, so handlers see the same instance. Any other Map is
	    // copied, so config must not be null, since copying null throws NullPointerException.
	    HashMap configMap = config instanceof HashMap ? (HashMap) config : new HashMap(config);
	    // The value must be a String or absent; any other type fails this cast with
	    // ClassCastException.
	    String httpMethod = (String) configMap.get("http.method");

	    if(StringUtils.isBlank(httpMethod)) {
            // With no configured method, a non-blank message implies POST, otherwise GET; for
            // example message "  " trims to length 0 and yields GET.
            httpMethod = message != null && message.trim().length() != 0 ? MWConstants.HTTP_METHODS.POST.name() : MWConstants.HTTP_METHODS.GET.name();
        }  else {
            // Upper-casing lets a configured "put" or "Put" match the enum constant PUT.
            httpMethod = StringUtils.upperCase(httpMethod);
        }

        // valueOf throws IllegalArgumentException for a name that is not an HTTP_METHODS constant
        // (for example "FETCH"), and it escapes execute unwrapped rather than as a
        // ConnectorException; an enum constant with no case here makes the call do nothing.
        switch(MWConstants.HTTP_METHODS.valueOf(httpMethod)) {
            case GET:
                this.getResponseByGet(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case POST:
                this.getResponseByPost(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case PUT:
                this.getResponseByPut(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case DELETE:
                this.getResponseByDelete(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case PATCH:
                this.getResponseByPatch(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case OPTIONS:
                this.getResponseByOptions(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case CONNECT:
                this.getResponseByConnect(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case TRACE:
                this.getResponseByTrace(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            case HEAD:
                this.getResponseByHead(request, response, urlString, configMap, message, filesToUpload, headerMap);
                break;
            default:
                break;
        }
	}

    /**
     * HEAD sends no body, so message and filesToUpload are not used; the response is still run
     * through processStatusCodes.
     */
    protected void getResponseByHead(DataControllerRequest request, DataControllerResponse response,
                                           String urlString, HashMap configMap, String message,
                                           List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        // The service id appears only in error messages and in the errmsg attribute.
        String serviceId = request.getParameter("serviceID");

        HttpHead head = new HttpHead(urlString);
        try {
            // Headers must be on the request before it is executed, since executeHttpMethod sends
            // it.
            this.populateHeaders(head, request, headerMap, configMap);

            // The "responseEncoding" setting supplies the one charset used both for building
            // request bodies and for executeHttpMethod; getEncodingOrDefault supplies a fallback
            // when it is missing.
            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

            // This provider is passed as the DataAdapterEventNotifier, which links the HTTP
            // utility to the observers held here.
            ConnectorUtils.executeHttpMethod(head, configMap, request, response, requestEncoding, this);

            // Runs only after executeHttpMethod has filled the response, because it reads the
            // status code and body from it.
            processStatusCodes(request, response, serviceId);
        } catch (IOException ex) {
            // Logged through maskTrace, then rewrapped as code 9001 with the service id so callers
            // get a single exception type.
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response:" + ex.getMessage());
        } catch (ConnectorException ex) {
            // Rethrown unchanged so the 8009 raised by processStatusCodes keeps its code instead
            // of being caught below and rewrapped as 9001.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including runtime exceptions from header or entity building,
            // becomes code 9001 carrying only the original message.
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    ex.getMessage());
        } finally {
            // Releasing in finally returns the connection on success and on every exception path.
            if (head != null) {
                head.releaseConnection();
            }
        }
    }

    /**
     * Same flow as the HEAD handler but with a TRACE request; no body is attached, so message and
     * filesToUpload are ignored.
     */
    protected void getResponseByTrace(DataControllerRequest request, DataControllerResponse response,
                                           String urlString, HashMap configMap, String message,
                                           List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        String serviceId = request.getParameter("serviceID");

        HttpTrace trace = new HttpTrace(urlString);
        try {
            this.populateHeaders(trace, request, headerMap, configMap);

            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

            ConnectorUtils.executeHttpMethod(trace, configMap, request, response, requestEncoding, this);

            processStatusCodes(request, response, serviceId);
        } catch (IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response:" + ex.getMessage());
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    ex.getMessage());
        } finally {
            if (trace != null) {
                trace.releaseConnection();
            }
        }
    }

    /**
     * Same flow as the HEAD handler, using the package's own HttpConnect request type; no body is
     * attached.
     */
    protected void getResponseByConnect(DataControllerRequest request, DataControllerResponse response,
                                           String urlString, HashMap configMap, String message,
                                           List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        String serviceId = request.getParameter("serviceID");

        HttpConnect connect = new HttpConnect(urlString);
        try {
            this.populateHeaders(connect, request, headerMap, configMap);

            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

            ConnectorUtils.executeHttpMethod(connect, configMap, request, response, requestEncoding, this);

            processStatusCodes(request, response, serviceId);
        } catch (IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response:" + ex.getMessage());
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    ex.getMessage());
        } finally {
            if (connect != null) {
                connect.releaseConnection();
            }
        }
    }

    /**
     * Same flow as the HEAD handler with an OPTIONS request and no body.
     */
    protected void getResponseByOptions(DataControllerRequest request, DataControllerResponse response,
                                           String urlString, HashMap configMap, String message,
                                           List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        String serviceId = request.getParameter("serviceID");

        HttpOptions options = new HttpOptions(urlString);
        try {
            this.populateHeaders(options, request, headerMap, configMap);

            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

            ConnectorUtils.executeHttpMethod(options, configMap, request, response, requestEncoding, this);

            processStatusCodes(request, response, serviceId);
        } catch (IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response:" + ex.getMessage());
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    ex.getMessage());
        } finally {
            if (options != null) {
                options.releaseConnection();
            }
        }
    }

    /**
     * PATCH is the first handler here that carries a body. Headers go on first, then the entity
     * from prepareEntity, then the call is executed and the status processed.
     */
    protected void getResponseByPatch(DataControllerRequest request, DataControllerResponse response,
                           String urlString, HashMap configMap, String message,
                           List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        String serviceId = request.getParameter("serviceID");

            HttpPatch patch = new HttpPatch(urlString);
            try {
                this.populateHeaders(patch, request, headerMap, configMap);

                String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

                // prepareEntity returns null when there are no files and no message to send, and
                // the PATCH then goes out without a body.
                HttpEntity entity = this.prepareEntity(request, configMap, message, filesToUpload, headerMap, requestEncoding);
                if(entity != null) {
                    patch.setEntity(entity);
                }

                ConnectorUtils.executeHttpMethod(patch, configMap, request, response, requestEncoding, this);

                this.processStatusCodes(request, response, serviceId);
            } catch (IOException ex) {
                MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                                + serviceId
                                + " while obtaining response: " + ex.getMessage(), ex);
                throw new ConnectorException("plainxmlserviceConnector", "9001",
                        "IOException occurred for service " + serviceId
                                + " while obtaining response: " + ex.getMessage());
            } catch (ConnectorException ex) {
                throw ex;
            } catch (Exception ex) {
                MiddlewareUtils.maskTrace(ex.getMessage(), ex);
                throw new ConnectorException("plainxmlserviceConnector", "9001",
                        ex.getMessage());
            } finally {
                if (patch != null) {
                    patch.releaseConnection();
                }
            }

    }

    /**
     * DELETE with an optional body, using KonyHttpDelete so an entity can be attached. The
     * encoding is resolved before the headers here, and neither step depends on the other.
     */
    protected void getResponseByDelete(DataControllerRequest request, DataControllerResponse response,
                                       String urlString, Map configMap, String message,
                                       List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        String serviceId = request.getParameter("serviceID");

        // Built before the try so the finally block can release it whatever fails later.
        KonyHttpDelete delete = new KonyHttpDelete(urlString);
        try {
            String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
            this.populateHeaders(delete, request, headerMap, configMap);
            // The same entity rules as POST apply: files become a multipart body, otherwise the
            // message or pass-through stream is used.
            HttpEntity entity = this.prepareEntity(request, configMap, message, filesToUpload, headerMap, requestEncoding);
            if(entity != null) {
                delete.setEntity(entity);
            }
            ConnectorUtils.executeHttpMethod(delete, configMap, request, response,
                    requestEncoding, this);

            this.processStatusCodes(request, response, serviceId);
        } catch (IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response:" + ex.getMessage());
        } catch (ConnectorException ex) {
            throw ex;
        } catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(),ex);
            throw new ConnectorException("plainxmlserviceConnector", "9001",
                    ex.getMessage());
        } finally {
            if (delete != null) {
                delete.releaseConnection();
            }
        }
    }

    /**
     * PUT follows the same header, entity, execute and status sequence as PATCH.
     */
    protected void getResponseByPut(DataControllerRequest request, DataControllerResponse response,
                                            String urlString, Map configMap, String message,
                                            List<File> filesToUpload, Map<String, String> headerMap)
            throws ConnectorException {
        String serviceId = request.getParameter("serviceID");

            HttpPut put = new HttpPut(urlString);
            try {
                this.populateHeaders(put, request, headerMap, configMap);

                String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));

                // A null entity leaves the PUT without a body rather than sending an empty one.
                HttpEntity entity = this.prepareEntity(request, configMap, message, filesToUpload, headerMap, requestEncoding);
                if(entity != null) {
                    put.setEntity(entity);
                }

                ConnectorUtils.executeHttpMethod(put, configMap, request, response,
                        requestEncoding, this);

                this.processStatusCodes(request, response, serviceId);
            } catch (IOException ex) {
                MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                                + serviceId
                                + " while obtaining response: " + ex.getMessage(), ex);
                throw new ConnectorException("plainxmlserviceConnector", "9001",
                        "IOException occurred for service " + serviceId
                                + " while obtaining response: " + ex.getMessage());
            } catch (ConnectorException ex) {
                throw ex;
            } catch (Exception ex) {
                MiddlewareUtils.maskTrace(ex.getMessage(),ex);
                throw new ConnectorException("plainxmlserviceConnector", "9001",
                        ex.getMessage());
            } finally {
                if (put != null) {
                    put.releaseConnection();
                }
            }

    }

	/**
	 * POST handler. execute also reaches it by default when no method is configured and the
	 * message is non-blank.
	 */
	protected void getResponseByPost(DataControllerRequest request, DataControllerResponse response,
			String urlString, Map configMap, String message,
			List<File> filesToUpload, Map<String, String> headerMap)
			throws ConnectorException {

        String serviceId = request.getParameter("serviceID");

        HttpPost post = new HttpPost(urlString);
        try {

			String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
			this.populateHeaders(post, request, headerMap, configMap);
            // prepareEntity uses headerMap, already applied as headers, to choose the body's
            // content type, so both views of the headers stay consistent.
            HttpEntity entity = this.prepareEntity(request, configMap, message, filesToUpload, headerMap, requestEncoding);
            //If entity is not null, then we need to set it to httpPost request.
            if(entity != null) {
                post.setEntity(entity);
            }

			ConnectorUtils.executeHttpMethod(post, configMap, request, response,
					requestEncoding, this);
			
            this.processStatusCodes(request, response, serviceId);
		} catch (IOException ex) {
            MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response: " + ex.getMessage());
		} catch (ConnectorException ex) {
			throw ex;
		} catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(),ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
					ex.getMessage());
		} finally {
			if (post != null) {
				post.releaseConnection();
			}
		}

    }

    /**
     * Turns the HTTP status into request attributes. Statuses 200 to 206, 500 to 511, 598 and 599
     * set opstatus "0", so server errors are still handed back as a completed call. Any other
     * status, for example 404, 302 or 207, sets opstatus "8009". When that response has a
     * non-blank body, an errmsg attribute is set and no exception is thrown. When the body is null
     * or blank, a ConnectorException is raised instead.
     */
    private void processStatusCodes(DataControllerRequest request, DataControllerResponse response, String serviceId)
            throws ConnectorException {
        // Read from the response object that executeHttpMethod populated.
        int statusCode = response.getStatusCode();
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
                // Server-error codes share this branch with 2xx, so a 503 with an error page
                // yields opstatus "0" and the body passes through unchanged.
                request.setAttribute(OPSTATUS, "0");
                break;
            default:
                // Set before the body check, so opstatus is "8009" on both the errmsg path and the
                // exception path.
                request.setAttribute(OPSTATUS, "8009");
                /* Set the invalid statusCode to the error message */
                if (response.getResponse() != null && !response.getResponse().trim().equals("")) {
                    // Example: a 404 with an HTML body gives errmsg "Request unsuccessful for
                    // service X, server responded with status code 404" and the body is kept.
                    request.setAttribute(ERR_MSG,
                            "Request unsuccessful for service " + serviceId
                                    + ", server responded with status code " + statusCode);
                } else {
                    // An unlisted status with an empty or whitespace-only body, for example 401
                    // with no content, stops processing; the status code is passed into the
                    // exception as well as the message.
                    throw new ConnectorException("ConnectorUtils", "8009", statusCode, "Request unsuccessful for service "
                            + serviceId + ", server responded with status code " + statusCode);
                }
        }
    }

    /**
	 * @param request
	 * @param response
	 * @param urlString
	 * @param configMap
	 * @param message
	 * @param filesToUpload
	 * @param headerMap
	 * @throws ConnectorException
	 */
	protected void getResponseByGet(DataControllerRequest request, DataControllerResponse response,
			String urlString, Map configMap, String message,
			List<File> filesToUpload, Map<String, String> headerMap)
			throws ConnectorException {

        // GET never attaches a body, so message and filesToUpload are not used even when present.
        String serviceId = request.getParameter("serviceID");

		// Query parameters must already be in urlString; nothing is appended here.
		HttpGet get = new HttpGet(urlString);
		try {
			this.populateHeaders(get, request, headerMap, configMap);

			String requestEncoding = EncodeUtils.getEncodingOrDefault(configMap.get("responseEncoding"));
			ConnectorUtils
					.executeHttpMethod(get, configMap, request, response, requestEncoding, this);
			// Same status mapping as the other handlers: an unlisted status with an empty body
			// throws, and the ConnectorException catch below lets that through.
			this.processStatusCodes(request, response, serviceId);
		} catch (IOException ex) {
			MiddlewareUtils.maskTrace("MW9001 IOException occurred for service "
                            + serviceId
                            + " while obtaining response: " + ex.getMessage(), ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
                    "IOException occurred for service " + serviceId
                            + " while obtaining response:" + ex.getMessage());
		} catch (ConnectorException ex) {
			throw ex;
		} catch (Exception ex) {
            MiddlewareUtils.maskTrace(ex.getMessage(),ex);
			throw new ConnectorException("plainxmlserviceConnector", "9001",
					ex.getMessage());
		} finally {
			if (get != null) {
				get.releaseConnection();
			}
		}
	}

    /**
     * Copies each header entry onto the outgoing request. headerMap must not be null, since its
     * size is read first. When memcache is enabled, a "Cookie" entry is not added directly;
     * CookieUtils.checkCookiesInRequest receives the whole header map instead.
     */
    protected void populateHeaders(HttpUriRequest request, DataControllerRequest dcRequest,
            Map<String, String> headerMap, Map configMap) {
        // Read once per call and applied to every header key in the loop.
        boolean isMemCacheEnabled = EnvironmentFactory.getEnvironment().isMemCacheEnabled();

        if (headerMap.size() > 0) {
            Set<?> keySet = headerMap.keySet();
            Iterator<?> itr = keySet.iterator();
            while (itr.hasNext()) {
				// Keys are cast to String, matching the Map<String, String> declaration.
				String key = (String) itr.next();
				// with the memcache enabled, the Cookie header is handled by CookieUtils
				if (isMemCacheEnabled && key.equals("Cookie")) {
					CookieUtils.checkCookiesInRequest(dcRequest, headerMap);
				} else {
					String headerValue = headerMap.get(key);

                    // CR and LF are replaced by spaces so one value cannot spill into extra header
                    // lines; "a\r\nb" becomes "a  b". Blank or null values are left unchanged.
                    headerValue = StringUtils.isNotBlank(headerValue) ? headerValue.replace('\r', ' ').replace('\n', ' ')
                            : headerValue;

                    // skip a content-type header that is blank or set to NULL
                    if (!("content-type".equalsIgnoreCase(key)
                            && (StringUtils.isBlank(headerValue) || "NULL".equalsIgnoreCase(headerValue)))) {
                        // addHeader appends, so a header already on the request is kept alongside
                        // this one, not replaced.
                        request.addHeader(key, headerValue);
                    }
                }

			}
		}
    }

    /**
     * Builds the request body from the message. With pass-through on, the body is a stream taken
     * from a request attribute. Otherwise it is a form-encoded entity when the message looks like
     * key=value pairs, or a string entity with a charset-qualified content type. It returns null
     * when pass-through is off and the message is null or empty.
     */
    @SuppressWarnings("rawtypes")
    protected HttpEntity buildMessageEntity(DataControllerRequest request, String message, Map configMap,
            Map<String, String> headerMap, String requestEncoding) throws UnsupportedEncodingException {
        HttpEntity entity = null;

        // "isReqPassThru" must be present in configMap; a missing key makes toString throw
        // NullPointerException, and any value other than "true" (ignoring case) counts as false.
        boolean isReqPassThru = Boolean.parseBoolean(configMap.get("isReqPassThru").toString());
        if (!isReqPassThru) {
            // Content type comes from the header map, with "text/xml" when none is set there.
            String contentType = MiddlewareUtils.getContentType(headerMap, "text/xml");
            //if message is non-empty
            if (message != null && message.length() > 0) {
                // If message contains "=" as well as "<" then we can't make any conclusion.
                // In this case, default process
                int eqIdx = message.indexOf("=");
                // The message is treated as a form when an '=' comes before the first '<' or there
                // is no '<'. "a=1&b=2" (eqIdx 1, lsIdx -1) is a form; "<x a='1'/>" (lsIdx 0, eqIdx
                // 5) is sent as a string. Only a content type exactly equal to "application/json"
                // disables the form path.
                int lsIdx = message.indexOf("<");

                //if message looks like "a=b&c=d" and the content type isn't explicitly set to json,
                //handle as key-value pair
                if ((eqIdx != -1 && (eqIdx < lsIdx || lsIdx == -1)) && !contentType.equals("application/json")) {
                    //message is usually k-v pairs separated by "&"
                    //Allow the paramdelimiter to be configurable and default to "&"
                    String paramDelimiter = request.getParameter("paramdelimiter") != null
                            && request.getParameter("paramdelimiter").length() != 0
                                    ? request.getParameter("paramdelimiter") : "&";

                    //split post parameters into an array
                    String[] nameValues = StringUtils.split(message, paramDelimiter);

                    //if post parameters exist then configure them
                    if (nameValues != null && nameValues.length > 0) {
                        // Each piece that contains '=' becomes one pair, in the order it appears
                        // in the message.
                        List<NameValuePair> parameters = new ArrayList<>(nameValues.length);

                        // StringUtils.split treats the delimiter as a set of separator characters
                        // and drops empty tokens, so "a=1&&b=2" yields two pieces.
                        for (int idx = 0; idx < nameValues.length; idx++) {

                            // The split is at the first '=' only, so "token=a=b" gives name
                            // "token" and value "a=b"; a piece with no '=' such as "flag" is
                            // skipped.
                            int firstEqualIdx = nameValues[idx].indexOf("=");
                            if (firstEqualIdx != -1) {
                                String name = nameValues[idx].substring(0, firstEqualIdx);
                                String value = nameValues[idx].substring(firstEqualIdx + 1);
                                // The parameter name is logged at debug level, while the value is
                                // logged only inside the guard below.
                                LOGGER.debug("**********post param name: " + name);

                                if (LOGGER.isDebugEnabled()) {
                                    //If the parameter name is in the validation key list then mask its value
                                    if (MiddlewareValidationListener.getKeyList().contains(name)) {
                                        LOGGER.debug("**********post param value: " + MiddlewareUtils.maskString(value));
                                    } else {
                                        LOGGER.debug("**********post param value: " + value);
                                    }
                                }

                                parameters.add(new BasicNameValuePair(name, value));
                            }
                        }
                        // Names and values are URL-encoded with requestEncoding, and the entity
                        // carries its own form content type rather than the one from the headers.
                        // An unsupported encoding name throws UnsupportedEncodingException. When
                        // no piece contains '=', an empty form body is still sent.
                        entity = new UrlEncodedFormEntity(parameters, requestEncoding);
                    }
                } else {
					// Charset.forName throws an unchecked exception for an unknown or illegal
					// encoding name, which the handlers wrap as 9001.
					StringEntity stringEntity = new StringEntity(message, Charset.forName(requestEncoding));
                    // The charset is appended only when absent; with UTF-8 encoding, "text/xml"
                    // becomes "text/xml; charset=UTF-8" and "text/xml; charset=ISO-8859-1" is left
                    // alone.
                    if(!contentType.contains("charset")) {
                        contentType = contentType + "; charset=" + requestEncoding;
                    }
                    stringEntity.setContentType(contentType);
                    entity = stringEntity;
                }
            }
        } else {
            // Pass-through streams the stream stored under "passThruHttpEntity" and ignores the
            // message; length -1 marks the size as unknown.
            entity = new InputStreamEntity((InputStream) request.getAttribute("passThruHttpEntity"), -1);
        }
        return entity;
    }

    /**
     * Returns true when either the JVM-wide mode or the serverAuthMode argument equals "NTLM",
     * ignoring case; a null argument only fails its own check.
     */
    public static boolean isNTLMEnabled(String serverAuthMode) {
        return (AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(AUTHENTICATION_MODE_VALUE)
                || AUTHENTICATION_MODE_NTLM.equalsIgnoreCase(serverAuthMode));
    }
    
    /**
     * Observers are called in registration order; an exception from one is logged and the rest are
     * still notified, so a failing observer never aborts the caller.
     */
    @Override
    public void notify(DataAdapterEvent event) {
        if (observers != null) {
            for (DataAdapterEventObserver observer : observers) {
                try {
                    observer.onEvent(event);
                } catch (Exception e) {
                    LOGGER.error("Exception thrown by observer in notify", e);
                }
            }
        }
    }
    
    /**
     * The list is created on first use. Duplicates are not checked, so an observer registered
     * twice is notified twice per event.
     */
    @Override
    public void register(DataAdapterEventObserver observer) {
        if (observers == null) {
            observers = new ArrayList<DataAdapterEventObserver>();
        }
        observers.add(observer);
    }
    
    /**
     * Chooses the body source: any upload file switches to a multipart body and the message is
     * ignored; otherwise buildMessageEntity decides. filesToUpload must not be null, since its
     * size is read.
     */
    private HttpEntity prepareEntity(DataControllerRequest request, Map configMap, String message,
            List<File> filesToUpload, Map<String, String> headerMap, String requestEncoding)
            throws UnsupportedEncodingException {

        HttpEntity httpEntity = null;

        if (filesToUpload.size() > 0) {
            MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            for (File file : filesToUpload) {
                FileBody fileBody = new FileBody(file);
                // Each part is named after its file, so two files with the same name produce two
                // parts with the same name.
                multipartBuilder.addPart(file.getName(), fileBody);
            }
            httpEntity = multipartBuilder.build();
        } else {
            // May return null, which every caller checks before calling setEntity.
            httpEntity = this.buildMessageEntity(request, message, configMap, headerMap, requestEncoding);
        }

        return httpEntity;
    }
    
    /**
     * Removes one matching entry only, so an observer registered twice still receives events once;
     * unknown observers and a null list are ignored.
     */
    public void unregister(DataAdapterEventObserver observer) {
        if (observers != null) {
            observers.remove(observer);
        }
    }
}
