package com.solvavo.middleware.mbaas;

import com.wellato.api.auth.common.ResultCode;
import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.wellato.api.gateway.GatewayHelper;
import com.solvavo.middleware.common.MWConstants;
import com.solvavo.middleware.registry.vo.SecurityTypeEnum;
import com.solvavo.middleware.request.parser.RequestData;
import com.solvavo.middleware.tenant.TenantBean;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper to gateway for authentication authorization calls.
 *
 */
public class MBAASGateWayWrapper {

    private static final Logger LOGGER = Logger.getLogger(MBAASGateWayWrapper.class);

    /**
     * Instance of the Gateway.
     */
    private com.wellato.api.gateway.Gateway gateway;
    /**
     * Gateway config to interact with the gateway.
     */
    private GatewayConfig gatewayConfig;

    /**
     * User auth token.
     */
    private String authToken;

    /**
     * Default constructor.
     */
    public MBAASGateWayWrapper() {
        LOGGER.debug("Creating default MBAASGateWayWrapper instance.");
    }

    /**
     * Constructor. expects the auth token, requested url.
     *
     * @param authToken    auth token
     * @param requestedUrl requested url.
     */
    @Deprecated
    public MBAASGateWayWrapper(String authToken, String requestedUrl) throws GatewayException {

        this(authToken, requestedUrl, null);
    }

    /**
     * Constructor. sets the gateway config and creates the gateway based on the
     * auth token and request Id.
     *
     * @param authToken     auth token
     * @param requestId     requested Id.
     * @param gateWayConfig gateway configuration
     * @throws GatewayException
     */
    public MBAASGateWayWrapper(String authToken, String requestId, GatewayConfig gateWayConfig) throws GatewayException {
        // The wrapper keeps both the token and the config. The gateway is built from them right
        // away, and any failure there is thrown as a GatewayException.
        LOGGER.debug("Creating MBAASGateWayWrapper using auth token, request URL and request Id.");
        this.authToken = authToken;
        setGatewayConfig(gateWayConfig);
        this.gateway = GatewayHelper.createGateway(gateWayConfig, authToken, requestId);
    }

    /**
     * Get backend security attributers.
     *
     * @param appName          application name
     * @return security attributes.
     *
     */
    public Map<String, Object> getBackendToken(String appName)
            throws GatewayException, URISyntaxException, JSONException {

        return gateway.getSecurityAttributes(appName, false);
    }

    /**
     * get claims token.
     *
     * @return claims token
     */
    public IToken getClaimsToken() {

        return gateway.getClaimsToken();
    }

    /**
     * Gets the email id for the signed in user.
     *
     * @return Gets the email id for the signed in user.
     */
    public String getEmailId() {

        return gateway.getEmailId();
    }

    /**
     * Gets the first name for the signed in user.
     *
     * @return Gets the first name for the signed in user.
     */
    public String getFirstName() {

        return gateway.getFirstName();
    }

    /**
     * Gets the last name for the signed in user.
     *
     * @return the last name for the signed in user.
     */
    public String getLastName() {

        return gateway.getLastName();
    }

    /**
     * Gets the puid of the signed in user.
     *
     * @return the puid of the signed in user.
     */
    public long getPUID() {

        return gateway.getPUID();
    }

    /**
     * Performs authorization for the following combinations:<br/>
     * ServiceSecurityLevel security : PUBLIC - will pass always,<br/>
     * Other security level - will pass ,if it can successfully make call to Gateway
     * security layer.
     *
     * @param logicalUrl  logical url the resource path starts with
     * @param requestdata  Request Data
     * @param securityLevel  service security attribute
     * @param resourceName  resource name appended for authorized app user security
     * @param method  HTTP method of the request
     * @return True if it can successfully make call to Gateway security layer.
     * @throws GatewayException Exception when call to gateway fails.
     */
    public boolean isAuthorized(String logicalUrl, RequestData requestdata,
            String securityLevel, String resourceName, String method) throws GatewayException {

        // A public security level allows access before the gateway or token is checked, so it
        // works even when the gateway is null.
        if(StringUtils.isNotBlank(securityLevel) && SecurityTypeEnum.isSecurityPublicApp(securityLevel)) {
            LOGGER.debug("Service security level is public");
            return true;
        } else if (gateway == null || StringUtils.isBlank(authToken) ||
                  StringUtils.isBlank(logicalUrl)) {
            // Without a gateway, an auth token or a logical URL, access is denied rather than
            // raising an error.
            return false;
        } else {
             // The resource path is the logical URL followed directly by the app id, with no
             // separator, plus "/resourceName" for authorized app users. For example, "/svc/" with
             // app "a1" and resource "r" gives "/svc/a1/r". The resource name is appended only
             // when an app id is present.
             StringBuilder resource = new StringBuilder(logicalUrl);
            if (requestdata != null && StringUtils.isNotBlank(requestdata.getAppId())) {
                String appId = requestdata.getAppId();
                resource.append(appId);

                if(StringUtils.isNotBlank(securityLevel) && SecurityTypeEnum.isSecurityAuthorizedAppUser(securityLevel)) {
                    LOGGER.debug("Service security level is authorized app user");
                    resource.append("/").append(resourceName);
                }
            }

            LOGGER.debug("Resource path: "+resource.toString());

            // HTTP method verbs are case insensitive, anything other than GET is treated as POST
            String requestedMethod  = null;
            // Any method other than GET, including null, is checked as POST.
            if (MWConstants.HTTP_METHODS.GET.name().equalsIgnoreCase(method)) {
                requestedMethod = MWConstants.HTTP_METHODS.GET.name();
            } else {
                requestedMethod = MWConstants.HTTP_METHODS.POST.name(); // set default
            }

            // override the method if it is set on the request data
            if (requestdata != null && StringUtils.isNotBlank(requestdata.getRequestedMethod())) {
                requestedMethod = requestdata.getRequestedMethod();
            }

            // Illegal state and JSON errors are logged and count as denial. GatewayException still
            // propagates to the caller.
            try {
                return gateway.hasPermission(resource.toString(), requestedMethod);
            } catch (IllegalStateException e) {
                LOGGER.error("IllegalStateException exception occured while trying to authorize", e);
            } catch (JSONException e) {
                LOGGER.error("JSONException exception occured while trying to authorize", e);
            }

            return false;
        }
    }

    /**
     * Unlike the overload above, this one has no public-level shortcut and does not check for a
     * blank URL. A null resourceUrl makes the StringBuilder constructor throw.
     */
    public boolean isAuthorized(String securityLevel, String resourceUrl, String requestedMethod,
            String resourceName) throws GatewayException {
        if (gateway == null || StringUtils.isBlank(authToken)) {
            return false;
        } else {
            // The resource name is appended only for authorized app users, for example "url" plus
            // "r" gives "url/r".
            StringBuilder resource = new StringBuilder(resourceUrl);

            if (SecurityTypeEnum.isSecurityAuthorizedAppUser(securityLevel)) {
                LOGGER.debug("Service security level is authorized app user");
                resource.append("/").append(resourceName);
            }

            LOGGER.debug("Resource path: " + resource.toString());

            return gateway.hasPermission(resource.toString(), requestedMethod);
        }
    }

    /**
     * Performs the web application related negotiation.
     *
     * @param userId      user id
     * @param oAuthToken  oauth access token.
     * @return response
     * @throws GatewayException  Exception when call to gateway fails.
     */
    public static MBAASAuthUser handShakeOauth(String userId, String oAuthToken, TenantBean tenantBean)
            throws GatewayException, JSONException, ClientProtocolException, IOException {

        // A new client is built on every call and closed once the response is read.
        CloseableHttpClient httpClient = HttpClients.custom().build();
        HttpResponse httpResponse = null;
        HttpPost request = new HttpPost(tenantBean.getAccountsLoginURL());
        request.setProtocolVersion(HttpVersion.HTTP_1_1);

		request.setHeader("Content-Type", "application/json");

        JSONObject jsonparam = new JSONObject();

        // The body is a JSON object with the userid and whoami fields, posted to the tenant's
        // accounts login URL.
        jsonparam.accumulate(MBAASTokenEnum.userid.name(), userId);
        jsonparam.accumulate(MBAASTokenEnum.whoami.name(), oAuthToken);
        HttpContext context = new BasicHttpContext();

        HttpEntity entity = new StringEntity(jsonparam.toString(), "UTF-8");
        request.setEntity(entity);

        // The response is parsed whatever its HTTP status code is. Only a non-blank error field in
        // the parsed body counts as failure.
        String jsonResponse;
        try {
            httpResponse = httpClient.execute(request, context);

            jsonResponse = IOUtils.toString(httpResponse.getEntity().getContent());
        } finally {
            httpClient.close();
        }
        MBAASAuthUser mu = new MBAASAuthUser(jsonResponse);
        if (StringUtils.isNotBlank(mu.getError())) {
            // Any error reported in the body is turned into an invalid-session GatewayException
            // with status 200.
            throw new GatewayException(com.wellato.api.gateway.Error.create(ResultCode.FAILURE_SESSION_INVALID.getMessage(),
                    ResultCode.FAILURE_SESSION_INVALID, null, 200, null, null));
        }
        return mu;
    }

    /**
     * Checks if the current logged in user has requested permissions for
     * resourcePath.
     *
     * @param resourcePath piadmin/app1/bizlogic1/resource1
     * @param requestedPerm the name of the requested permission.
     * @return true if the current logged in user has requested permissions for
     * resourcePath false otherwise.
     * @throws GatewayException
     * @throws IllegalStateException
     * @throws URISyntaxException
     * @throws JSONException
     */
    public boolean hasPermission(String resourcePath, String requestedPerm)
            throws GatewayException, IllegalStateException, URISyntaxException, JSONException {
        // This does not check for a null gateway, so it throws when the wrapper was built with the
        // default constructor.
        return gateway.hasPermission(resourcePath, requestedPerm);
    }

    public Gateway getGateway() {

        return gateway;
    }

    public void setGateway(Gateway gateway) {

        this.gateway = gateway;
    }

    public GatewayConfig getGatewayConfig() {

        return gatewayConfig;
    }

    public void setGatewayConfig(GatewayConfig gatewayConfig) {

        this.gatewayConfig = gatewayConfig;
    }

    public String getAuthToken() {

        return authToken;
    }

    public void setAuthToken(String authToken) {

        this.authToken = authToken;
    }

	public String getFabricAppId() {
		IToken token = getClaimsToken();
		// The "_app" claim carries the app id; a null token or a missing claim both give null.
		Object appId = token != null ? token.getClaim("_app") : null;
		return appId != null ? appId.toString() : null;
	}
}
