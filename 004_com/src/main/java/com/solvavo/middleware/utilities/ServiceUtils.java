/*
 * Looks up integration services in the app registry and reads per-service facts: which app version
 * and jar module a service belongs to, and whether its headers, request or response pass through.
 * Most methods start from the ServiceMetadata stored in the service's custom object map under
 * "serviceMetadataKey". getIntegrationServiceFromSDO resolves a target "appId.serviceId" from the
 * service's "service" config param. It then fetches that service from the app cache through
 * getService, which throws AppRegistryException when the app or service is absent.
 */
package com.solvavo.middleware.utilities;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.commons.vo.AppVersion;
import com.solvavo.middleware.classloader.ClassLoaderProperties;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.registry.AppCache;
import com.solvavo.middleware.registry.AppRegistryException;
import com.solvavo.middleware.registry.impl.ApplicationMetadata;
import com.solvavo.middleware.registry.impl.ServiceMetadata;
import com.solvavo.middleware.registry.vo.ConfigParam;
import com.solvavo.middleware.registry.vo.Header;
import com.solvavo.middleware.registry.vo.Service;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class ServiceUtils {
    private static final Logger LOGGER = Logger.getLogger(ServiceUtils.class);

    public static boolean isValidServiceName(String appId) {
        // One leading letter, then 3 to 29 letters, digits, "_" or "-", so valid names are 4 to 30
        // characters long. For example "ab1" fails and "a_bc" passes. appId must be non-null.
        return appId.matches("[a-zA-Z]{1}[a-zA-Z0-9_-]{3,29}");
    }

    /**
     * The appId, serviceId and apiVersion arguments are overwritten before they are used, so only
     * the service argument determines the result.
     */
    public static Service getIntegrationServiceFromSDO(String appId, String serviceId, String apiVersion, Service service)
            throws AppRegistryException {
        ServiceMetadata serviceMetadata = getServiceMetadata(service);
        ConfigParam configParam = service.getServiceConfig().getConfigParam("service");
        String configValue = configParam.getValue();
        // either "<serviceId>" or "<appId>.<serviceId>"
        String[] tokens = configValue.split("\\.");
        // "svc" keeps the app id from the service's own metadata; "app.svc" targets another app.
        // With more dots, tokens after the second are ignored, so "a.b.c" resolves to app "a",
        // service "b".
        if (tokens.length == 1) {
            appId = serviceMetadata.getAppId();
            serviceId = tokens[0];
        } else {
            appId = tokens[0];
            serviceId = tokens[1];
        }

        // An explicit API version on the config param wins. Otherwise the runtime version of the
        // resolved app id is used, with "1.0" as the fallback.
        apiVersion = configParam.getApiVersion() != null ?
                configParam.getApiVersion() :
                MiddlewareUtils.getRuntimeVersion(serviceMetadata.getAppMetadata().getAppCache(), appId);

        AppVersion appVersion = new AppVersion(appId, apiVersion);
        return getService(appVersion, serviceId, serviceMetadata.getAppMetadata().getAppCache());
    }

    public static AppVersion getAppVersionFromService(Service service) {
        ServiceMetadata serviceMetadata = getServiceMetadata(service);
        if (serviceMetadata != null) {
            ApplicationMetadata appMetadata = serviceMetadata.getAppMetadata();
            return appMetadata != null ? appMetadata.getApplicationVersion() : null;
        }
        return null;
    }

    public static String getJarModuleNameFromService(Service service) {
        ServiceMetadata serviceMetadata = getServiceMetadata(service);
        // The default module name is kept unless the app metadata gives a non-blank name. service
        // must be non-null because its id is logged.
        String defaultJarModuleName = ClassLoaderProperties.DEFAULT_MODULE_NAME.getName();

        if ( serviceMetadata != null
                && serviceMetadata.getAppMetadata() != null
                && StringUtils.isNotBlank(serviceMetadata.getAppMetadata().getJarModuleName())) {
            defaultJarModuleName = serviceMetadata.getAppMetadata().getJarModuleName();
        }

        LOGGER.D().debugLog(Logger.T, "Associated jar module for the service [{}] is : [{}]",
                service.getId(), defaultJarModuleName);

        return defaultJarModuleName;
    }

    public static ServiceMetadata getServiceMetadata(Service service) {
        // Returns null when the service has no metadata under that key; service itself must be
        // non-null.
        return (ServiceMetadata) service.getCustomObjMap().get("serviceMetadataKey");
    }

    public static boolean isHeadersPassThrough(Service service) {
        if (service != null) {
            // API proxy connectors always pass headers through. Other services use only the first
            // declared header's flag, and getHeaders is expected to return a non-null list.
            if ("APIProxyConnector".equalsIgnoreCase(service.getServiceType())) {
                return true;
            }

            if (service.getServiceInput() != null) {
                List<Header> hParams = service.getServiceInput().getHeaders();
                if (!hParams.isEmpty()) {
                    Header header = hParams.get(0);
                    if (header.isPassthrough()) {
                        return header.isPassthrough();
                    }
                }
            }
        }

        return false;
    }

    public static boolean isRequestPassThrough(Service service) {
        // Unlike the header check, a proxy connector counts as passthrough here only when it has a
        // non-null service input; the response check below has the same rule for service output.
        return service != null && service.getServiceInput() != null && (service.getServiceInput().isPassthrough() || "APIProxyConnector"
                .equalsIgnoreCase(service.getServiceType()));
    }

    public static boolean isResponsePassThrough(Service service) {
        return service != null && service.getServiceOutput() != null && (service.getServiceOutput().isPassthrough() || "APIProxyConnector"
                .equalsIgnoreCase(service.getServiceType()));
    }

    private static Service getService(AppVersion appVersion, String serviceId, AppCache appCache)
            throws AppRegistryException {
        // The app version must already be loaded in the cache; a missing app or service id each
        // gives its own Opstatus code.
        ApplicationMetadata appMeta = (ApplicationMetadata) appCache.getAppMetadata(appVersion);
        if (appMeta == null) {
            throw new AppRegistryException(Opstatus.PROCESSOR_APPID_MISSING);
        }

        Service serviceObj = appMeta.getService(serviceId);
        if (serviceObj == null) {
            throw new AppRegistryException(Opstatus.PROCESSOR_SERVICEID_MISSING);
        }

        return serviceObj;
    }

    private ServiceUtils() {}
}
