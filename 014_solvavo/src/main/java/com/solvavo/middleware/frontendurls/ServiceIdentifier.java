package com.solvavo.middleware.frontendurls;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.commons.vo.AppVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps service id to its VersionIdentifier, which in turn keys by front end URL and verb and then
 * by version, as in the sample below.
 */
public class ServiceIdentifier {

    /*
        Sample Map for storing serviceId, frontEndUrl, verb and operationIds
        {
            "SV1": {
                "POST_CUSTOMER_PROFILE#POST": {
                    "operationIdsByVersion": {
                        "4": "SV1OP1",
                        "6": "SV1OP2",
                        "8": "SV1OP3",
                        "10": "SV1OP4"
                    }
                },
                "GET_CUSTOMER_PROFILE#GET": {
                    "operationIdsByVersion": {
                        "4": "SV1OP1",
                        "6": "SV1OP2",
                        "8": "SV1OP3",
                        "10": "SV1OP4"
                    }
                },
                "CUSTOMER_PROFILE#POST":{
                    "operationIdsByVersion": {
                        "8": "SV1OP1",
                        "10": "SV1OP2"
                    }
                },
                "CUSTOMER_PREFERENCE#GET":{
                    "operationIdsByVersion": {
                        "4": "SV1OP2",
                        "6": "SV1OP3",
                        "8": "SV1OP4"
                    }
                }
            },
            "SV2": {
                "POST_CUSTOMER_PROFILE#POST": {
                    "operationIdsByVersion": {
                        "4": "SV2OP1",
                        "6": "SV2OP2",
                        "8": "SV2OP3",
                        "10": "SV2OP4"
                    }
                },
                "GET_CUSTOMER_PROFILE#GET": {
                    "operationIdsByVersion": {
                        "4": "SV2OP1",
                        "6": "SV2OP2",
                        "8": "SV2OP3",
                        "10": "SV2OP4"
                    }
                },
                "CUSTOMER_PROFILE#GET":{
                    "operationIdsByVersion": {
                        "8": "SV2OP1",
                        "10": "SV2OP2"
                    }
                },
                "CUSTOMER_PROFILE#POST":{
                    "operationIdsByVersion": {
                        "6": "SV2OP3",
                        "10": "SV2OP4"
                    }
                }
            }
        }
     */

    private static final Logger LOGGER = LogManager.getLogger(ServiceIdentifier.class);

    /**
     * Only this class adds or removes entries, and a service id is dropped once its
     * VersionIdentifier becomes empty.
     */
    private Map<String, VersionIdentifier> versionIdentifierByService = new HashMap<>();

    public ServiceIdentifier() {
    }

    /**
     * Takes the given map as is, so clone() must pass in a map that it has already filled with
     * copies.
     */
    private ServiceIdentifier(Map<String, VersionIdentifier> versionIdentifierByService) {
        this.versionIdentifierByService = versionIdentifierByService;
    }

    /**
     * Adds a service to the map. If the service entry already exist then new entry is added to it
     * @param appVersion App verison
     * @param frontEndUrl Front End URL of the operation
     * @param verb Verb of the operation
     * @param operationId Operation ID of the unique operation
     */
    public void addService(AppVersion appVersion, String frontEndUrl, String verb, String operationId) {
        LOGGER.debug("Adding Service mapping with service id {}, frontend url {}, verb {}, operationid {}",
                appVersion, frontEndUrl, verb, operationId);

        // Looks up by app id alone; the version from appVersion only picks the slot inside the
        // VersionIdentifier.
        if (versionIdentifierByService.get(appVersion.getAppId()) == null) {
            VersionIdentifier versionIdentifier = new VersionIdentifier();
            versionIdentifier.addOperation(frontEndUrl, verb, appVersion.getVersion(), operationId);
            versionIdentifierByService.put(appVersion.getAppId(), versionIdentifier);
        } else {
            versionIdentifierByService.get(appVersion.getAppId())
                    .addOperation(frontEndUrl, verb, appVersion.getVersion(), operationId);
        }
    }

    /**
     * Returns the operation Id for the Service Id, Front end URL, verb and version
     * @param serviceId Service Id
     * @param frontEndUrl Front end URL
     * @param verb Verb
     * @param version version
     * @return Unique Operation Id
     */
    public String getOperation(String serviceId, String frontEndUrl, String verb, String version) {
        // A blank version is resolved further down to the highest available version for the URL
        // and verb.
        LOGGER.debug("Getting Service mapping with service id {}, version {}, frontend url {}, verb {}", serviceId,
                version, frontEndUrl, verb);
        VersionIdentifier versionIdentifier =  versionIdentifierByService.get(serviceId);
        // An unknown service throws MobileFabricRuntimeException instead of returning null, so
        // callers need no null check.
        if(versionIdentifier == null) {
            LOGGER.error("No Front end URL mapping is found for service {}", serviceId);
            throw new MobileFabricRuntimeException(String.format("No Front end URL mapping is found for service %s",
                    serviceId));
        }
        return versionIdentifier.getOperation(frontEndUrl, verb, version);
    }

    /**
     * Removes the service entry
     * @param appVersion App version to be removed
     */
    public void remove(AppVersion appVersion) {
        VersionIdentifier versionIdentifier =  versionIdentifierByService.get(appVersion.getAppId());
        if(versionIdentifier != null) {
            // Copies the key set first, because versionIdentifier.remove can drop keys from the
            // live set while this loop runs.
            List<String> urlVerbs = new ArrayList(versionIdentifier.getConfiguredUrlVerbs());

            // A new ArrayList is never null, so this check always passes and only guards the debug
            // log.
            if(urlVerbs != null) {
                LOGGER.debug("Removing Service mapping of {} urls with service id {}", urlVerbs.size(), appVersion);
            }
            urlVerbs.forEach(
                    urlVerb -> {
                        LOGGER.debug("Removing service mapping of url {} from service {}", urlVerb, appVersion);
                        // Removes only this app's version under each URL and verb; other versions
                        // of the same URL and verb are kept.
                        versionIdentifier.remove(urlVerb, appVersion.getVersion());
                    }
            );

            // Drops the service entry once no URL and verb is left, so getOperation then fails at
            // the service level.
            if(versionIdentifier.isEmpty()) {
                versionIdentifierByService.remove(appVersion.getAppId());
            }
        }
    }

    /**
     * Returns the highest version for the Service Id, Front end URL and verb
     * @param serviceId Service Id
     * @param frontEndUrl Front end URL
     * @param verb Verb
     * @return highest version
     */
    public String getHighestAvailableVersion(String serviceId, String frontEndUrl, String verb) {
        // Throws for an unknown service, the same way getOperation does.
        VersionIdentifier versionIdentifier =  versionIdentifierByService.get(serviceId);
        if(versionIdentifier == null) {
            LOGGER.error("No Front end URL mapping is found for service {}", serviceId);
            throw new MobileFabricRuntimeException(String.format("No Front end URL mapping is found for service %s",
                    serviceId));
        }
        return versionIdentifier.getHighestAvailableVersion(frontEndUrl, verb);
    }

    /**
     * Returns the front end URL and verb combinations for the configured service id
     * @param appId Service Id
     * @return Set of front end URL and verb combinations, or null if the service is not configured
     */
    public Set<String> getConfiguredUrlVerbs(String appId) {
        VersionIdentifier versionIdentifier =  versionIdentifierByService.get(appId);
        // Unlike the lookups above, this returns null for an unknown service instead of throwing.
        return versionIdentifier != null ? versionIdentifier.getConfiguredUrlVerbs() : null;
    }

    /**
     * Returns the configured Service Ids
     * @return  Set of service ids
     */
    public Set<String> getConfiguredServices() {
        // Returns the live key set, so a caller that removes from it also removes services from
        // this map.
        return versionIdentifierByService.keySet();
    }

    /**
     * Deep copy: every VersionIdentifier is cloned, so a change to the copy leaves this instance
     * as it was.
     */
    @Override
    protected ServiceIdentifier clone() {
        LOGGER.debug("Cloning serviceIdentifier");
        Map<String, VersionIdentifier> versionIdentifierByServiceCopy = versionIdentifierByService.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().clone()));
        LOGGER.debug("Cloning serviceIdentifier finished");
        return new ServiceIdentifier(versionIdentifierByServiceCopy);
    }
}
