/*
 * Builds the configuration map passed to a service call. populateConfigMap starts from the service
 * metadata's config map and adds pass-through flags. It then writes the service config parameters
 * and afterwards the app config parameters, decrypting password-type values when the service marks
 * its passwords as encrypted. populateAdditionalConfig adds per-request entries such as app and
 * service ids, API version, request id, channel, user agent and session device details.
 * getContentType reads a content type from such a map and falls back to a default.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.util.Optionals;
import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Service;
import com.solvavo.middleware.session.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class ConfigMapUtils {
    private static final Logger LOGGER = Logger.getLogger(ConfigMapUtils.class);
    
    /**
     * Get the the Content-Type from the given <code>ConfigMap</code>.
     * Returns the <code>default value</code> if the Content-Type is blank
     * @param configMap
     * @param defaultContentType
     * @return String
     */
    public static String getContentType(final Map<String, ?> configMap, final String defaultContentType) {
        String contentType = null;
        // The lowercase key wins; the capitalised key is used only when the lowercase value is
        // blank. For example, {"content-type": " ", "Content-Type": "json"} gives "json", and a
        // null map goes straight to the default.
        if (configMap != null) {
            // check in lowercase and uppercase
            contentType = Optionals.ofStringBlank((String) configMap.get("content-type"))
                    .orElse((String) configMap.get("Content-Type"));
        }
        // return default value if it is blank
        contentType = Optionals.ofStringBlank(contentType).orElse(defaultContentType);
        LOGGER.D().debugLog(Logger.T, "returning content-type = {}", contentType);
        return contentType;
    }
    /**
     * Returns null for a null service. On any exception, the error is logged through MaskUtils and
     * the map as filled so far is returned; this is null if the failure happened before the map
     * was obtained. Entries are written into whatever map getServiceConfigParamMap returns.
     */
    public static Map<String, Object> populateConfigMap (Service service, ServiceMetadata serviceMetadata) {
        if (service == null) {
            return null;
        }
        Map<String, Object> configMap = null;
        try {
            Map<String, ConfigParam> appConfigParams = serviceMetadata != null ? serviceMetadata.getAppConfigParams() : null;
            configMap = serviceMetadata != null ? serviceMetadata.getServiceConfigParamMap() : new HashMap<>();
            configMap.put("isReqPassThru", String.valueOf(ServiceUtils.isRequestPassThrough(service)));
            configMap.put("isResPassThru", String.valueOf(ServiceUtils.isResponsePassThrough(service)));
           
            // A missing or blank flag defaults to true; any other text except "true" (in any case)
            // gives false.
            boolean passEncrypted = StringUtils.isNotBlank(service.getPasswordEncrypted()) ? Boolean.parseBoolean(service.getPasswordEncrypted()) : true;
            updateServiceConfigParam(service, configMap, passEncrypted);
            // App parameters are applied after service parameters, so an app parameter overwrites
            // a service parameter with the same name, unless that key is already present with a
            // null value.
            updateAppConfigParams(configMap, appConfigParams, passEncrypted);
            
        } catch (Exception e) {
            MaskUtils.maskTrace(e.getMessage(), e);
        }
        return configMap;
    }
    /**
     * Needs a non-null serviceMetadata with a service, and a non-null request. When the metadata
     * has a blank version, the runtime version is taken from the app cache instead.
     */
    public static void populateAdditionalConfig(ServiceMetadata serviceMetadata, DataControllerRequest request, Map<String, Object> configMap) {
        String appId = serviceMetadata.getAppId();
        String serviceId = serviceMetadata.getService().getId();
        configMap.put("appID", appId);
        String apiVersion = serviceMetadata.getVersion();
        if (StringUtils.isBlank(apiVersion)){
            apiVersion = MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(),appId);
        }
        configMap.put("X-Kony-API-Version",apiVersion);
        configMap.put("serviceID", serviceId);
        Object requestId = request.getAttribute("requestID");
        LOGGER.D().debugLog(Logger.T, "REQUEST_ID {}", requestId);
        // Falls back to the attribute on the original servlet request; the id can still be null,
        // and it is stored even then.
        if (requestId == null && request.getOriginalRequest() != null) {
            requestId = ((ServletRequest) request.getOriginalRequest()).getAttribute("requestID");
        }
        LOGGER.D().debugLog(Logger.T, "REQUEST_ID {}", requestId);
        configMap.put("requestID", requestId);
        // The channel is stored even when it is null, unlike the user agent and device entries,
        // which use putIfNotNull.
        configMap.put("channel", request.getParameter("channel"));
        putIfNotNull(configMap, "useragent", request.getHeader("user-agent"));

        // Passing false means no session is created here, so device entries are added only when a
        // session already exists.
        Session session = request.getSession(false);
        if (session != null) {
            LOGGER.D().debugLog(Logger.T, "SESSION_ID {}", session.getId());
            configMap.put("SESSIONID", session.getId());
            putIfNotNull(configMap, "deviceID", session.getAttribute("deviceID"));
            putIfNotNull(configMap, "deviceWidth", session.getAttribute("deviceWidth"));
            putIfNotNull(configMap, "deviceHeight", session.getAttribute("deviceHeight"));
        }
    }
    private static void updateAppConfigParams(Map<String, Object> configMap,
            Map<String, ConfigParam> appConfigParams, boolean passEncrypted) {
        if (appConfigParams != null && !appConfigParams.isEmpty()) {
            Set<Map.Entry<String, ConfigParam>> configParamSet = appConfigParams.entrySet();
            for (Map.Entry<String, ConfigParam> configParamMap : configParamSet) {
                ConfigParam param = configParamMap.getValue();
                // A parameter whose name is already mapped to null is skipped, so a null entry
                // from the metadata map stays null.
                if (configMap.containsKey(param.getName()) && configMap.get(param.getName()) == null) {
                    continue;
                }
                prepareConfigMap(configMap, passEncrypted, param);
            }
        }
    }

    private static void updateServiceConfigParam(Service service, Map<String, Object> configMap,
            boolean passEncrypted) {
        // getServiceConfig() must be non-null; only the inner parameter list may be null.
        List<ConfigParam> serviceConfigParams = service.getServiceConfig().getServiceConfig();
        if (serviceConfigParams != null) {
            for (ConfigParam configParam : serviceConfigParams) {
                prepareConfigMap(configMap, passEncrypted, configParam);
            }
        }
    }

    private static void prepareConfigMap(Map<String, Object> configMap, boolean passEncrypted, ConfigParam param) {
        if (param != null) {
            String value = param.getValue();
            // Only these four names are decrypted, and the names are compared case-sensitively, so
            // for example "PWD" stays as it is; getName must be non-null.
            if (passEncrypted && (param.getName().equals("pwd")  || 
                param.getName().equals("proxypwd") ||
                param.getName().equals("password") ||
                            param.getName().equals("proxypassword"))) {
            value= EncryptDecryptText.decryptTextLegacy(value);
            }
            configMap.put(param.getName(), value);
        }
    }
    /**
     * Logs the key and value even when the value is null; a null value is not stored, so an
     * existing entry is never replaced by null.
     */
    private static void putIfNotNull(Map<String, Object> configMap, String key, Object value) {
        LOGGER.D().debugLog(Logger.T, "{} = {}", key, value);
        if (value != null) {
            configMap.put(key, value);
        }
    }

    private ConfigMapUtils() {
    }
}
