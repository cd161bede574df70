package com.solvavo.middleware.utilities;

import com.wellato.api.auth.exceptions.InvalidTokenException;
import com.wellato.api.auth.jwt.common.TokenSerDe;
import com.wellato.api.common.IToken;
import com.wellato.api.gateway.Gateway;
import com.wellato.api.gateway.GatewayConfig;
import com.wellato.api.gateway.GatewayException;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.identityproviders.IdentityProvider;
import com.solvavo.middleware.identityproviders.IdentityProviderType;
import com.solvavo.middleware.mbaas.MBAASGateWayWrapper;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for gateway specific classes and helper methods
 */
public final class IdentityUtils{
  private static final Logger LOGGER = LogManager.getLogger(IdentityUtils.class);

  /**
   * Validates if Identity Provider is changed and populates accordingly in Gateway
   *
   * @param gateway  The gateway class object
   * @param service  the service object to process
   * @param requestHeaderMap       request parameters
   * @param dataControllerRequest  the {@link DataControllerRequest} object
   * @return Service the modified version of input service
   * @throws MBaaSException the {@link MBaaSException} object
   */
  static Service validateIdentityProviderChanges(Gateway gateway, Service service, Map<String, Object> requestHeaderMap,
                                                 DataControllerRequest dataControllerRequest) throws MBaaSException {
    LOGGER.debug("Validating the Identity Provider type in service def.");
    // A blank or missing identityProviderType means no provider is created, and the service is
    // returned unchanged.
    String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");
    IdentityProviderType mbaasProviderType = StringUtils.isNotBlank(providerType) ? IdentityProviderType.getProviderType(providerType) :
      null;
    LOGGER.debug("Identity Provider Type is: {}", mbaasProviderType);
    IdentityProvider identityProvider =mbaasProviderType != null ? mbaasProviderType.createProvider(service, requestHeaderMap,
      dataControllerRequest) : null;
    if(identityProvider != null) {
      // The provider may return a different Service instance, and that instance is what the caller
      // then uses.
      service = identityProvider.popoulateIdentityProviderChanges(gateway);
    }
    return service;
  }

  /**
   * Entry point to initiate gateway changes based on Identity Provider type.
   *
   * @param service  the service object to process
   * @param requestHeaderMap       request parameters
   * @param dataControllerRequest  the {@link DataControllerRequest} object
   * @return Service the modified version of input service
   * @throws MBaaSException the {@link MBaaSException} object
   */
  public static Service validateIdentityProviderChanges(Service service, Map<String, Object> requestHeaderMap,
                                                        DataControllerRequest dataControllerRequest) throws MBaaSException {
    // Provider handling runs only when an environment exists, the gateway is enabled, and the
    // service names a provider type.
    if(EnvironmentFactory.getEnvironment() != null && EnvironmentFactory.getEnvironment().isGatewayEnabled() &&
      hasIdentityProviderType(service)) {
      LOGGER.debug("Service has Identity Provider settings");
      // The gateway passed here is null when the request has no wrapper attribute or the request
      // itself is null.
      service = validateIdentityProviderChanges(getGatewayFromDCR(dataControllerRequest), service, requestHeaderMap, dataControllerRequest);
    } else {
      LOGGER.debug("Gateway is not enabled or Service does not have Identity Provider settings");
    }
    return service;
  }

  /**
   * Returns customized {@link MBAASGateWayWrapper} class object
   *
   * @param xKonyAuthHeader the header key for gateway
   * @param requestId       current request id
   * @param gatewayConfig   the gateway configuration
   * @return MBAASGateWayWrapper class object
   * @throws GatewayException the {@link GatewayException} object
   */
  public static MBAASGateWayWrapper getGatewayWrapper(String xKonyAuthHeader, String requestId,
                                                      GatewayConfig gatewayConfig) throws GatewayException {
    MBAASGateWayWrapper gateWayWrapper = new MBAASGateWayWrapper(xKonyAuthHeader, requestId, gatewayConfig);
    return gateWayWrapper;
  }

  /**
   * Returns true if service def has identity provider related settings
   * @param service the service to check
   * @return true if an identity provider type is configured
   */
  public static boolean hasIdentityProviderType(Service service) {
    boolean hasIdentityProvider = false;
    String providerType = service.getServiceConfig().getConfigParamValue("identityProviderType");

    if(StringUtils.isNotBlank(providerType)) {
      hasIdentityProvider = true;
    }
    return hasIdentityProvider;
  }

  /**
   * Returns the gateway client version
   */
  public static String getGatewayVersion(){
    return "9.0.0.18";
  }

  /**
   * Returns the gateway wrapper from DCR
   *
   * @param dcRequest dataControllerRequest object
   */
  private static MBAASGateWayWrapper getGatewayWrapperFromDCR(DataControllerRequest dcRequest) {
    // This attribute is expected to hold an MBAASGateWayWrapper; any other type causes a
    // ClassCastException.
    return dcRequest != null ? (MBAASGateWayWrapper) dcRequest.getAttribute("gatewaywrapperobject") : null;
  }

  /**
   * Returns the gateway object from wrapper
   *
   * @param dcRequest dataControllerRequest object
   */
  public static Gateway getGatewayFromDCR(DataControllerRequest dcRequest) {
    MBAASGateWayWrapper gateWayWrapper = getGatewayWrapperFromDCR(dcRequest);
    return gateWayWrapper == null ? null : gateWayWrapper.getGateway();
  }

  /**
   * Populates the header map with the identity headers stored in the request
   *
   * @param request   the request holding the identity headers
   * @param headerMap the header map to fill
   */
  public static void populateIdentityHeaders(DataControllerRequest request, Map<String, String> headerMap) {
    Map<String, String> identityHeaders = (Map<String, String>) request.getAttribute(
      "IDENTITY_HEADERS");
    if(identityHeaders != null) {
      // Identity headers are copied in first, so an instance_url attribute set after them
      // overrides any header with that same key.
      headerMap.putAll(identityHeaders);
    }
    String instanceURL = (String) request.getAttribute("instance_url");
    if(StringUtils.isNotBlank(instanceURL)){
      headerMap.put("instance_url", instanceURL);
    }
  }

  /**
   * Initialise Gate Way and returns wrapper class object
   * @param authorizationKey the authorization header value
   * @param requestId        current request id
   * @param gateWayConfig    the gateway configuration
   * @return the gateway wrapper
   * @throws MiddlewareException if the gateway could not be created
   */
  public static MBAASGateWayWrapper initAndGetGatewayWrapper(String authorizationKey, String requestId,
                                                             GatewayConfig gateWayConfig)throws MiddlewareException{
    MBAASGateWayWrapper wrapper=null;
    try{
      wrapper = getGatewayWrapper(authorizationKey,requestId, gateWayConfig);
    }catch(GatewayException e){
      LOGGER.error("Gateway exception occured",e);
      // GatewayException is wrapped as a MiddlewareException under the gateway opstatus, and the
      // cause is passed as the message argument.
      throw new MiddlewareException(Opstatus.MBAAS_GATEWAY_EXCEPTION, new Object[]{e});
    }
    return wrapper;
  }

  /**
   * Returns the puid of the identity provider
   *
   * @param claimsToken the serialized claims token
   * @return puid by parsing the claims token, or null if it is not available
   */
  public static String getPuidFromClaimsToken(String claimsToken){
    if(StringUtils.isNotBlank(claimsToken)) {
      try {
        IToken iToken = TokenSerDe.deserializeToken(claimsToken);
        Object value = iToken.getClaim("_puid");
        // Non-string claim values are converted with String.valueOf. An invalid token is logged as
        // a warning and yields null rather than throwing.
        return value != null ? String.valueOf(value) : null;
      } catch (InvalidTokenException e) {
        LOGGER.warn(e, e);
        return null;
      }
    }
    return null;
  }

	/**
	 * Instantiates a new identity utils.
	 */
	private IdentityUtils() {
  }
}
