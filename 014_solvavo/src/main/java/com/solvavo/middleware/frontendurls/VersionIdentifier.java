package com.solvavo.middleware.frontendurls;

import com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException;
import com.solvavo.middleware.utilities.FrontEndUrlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the operation ids of one service, keyed by the hash of front end URL and verb, then by
 * version.
 */
public class VersionIdentifier {


    /*
        operationIdentifierByUrl Definition
        {
            "POST_CUSTOMER_PROFILE#POST": {
                operationIdsByVersion: {
                    "4": "SV1OP1",
                    "6": "SV1OP2",
                    "8": "SV1OP3",
                    "10": "SV1OP4"
                }
            },
            "GET_CUSTOMER_PROFILE#GET": {
                operationIdsByVersion: {
                    "4": "SV1OP1",
                    "6": "SV1OP2",
                    "8": "SV1OP3",
                    "10": "SV1OP4"
                }
            },
            "CUSTOMER_PROFILE#POST": {
                operationIdsByVersion: {
                    "8": "SV1OP1",
                    "10": "SV1OP2"
                }
            },
            "CUSTOMER_PREFERENCE#GET": {
                operationIdsByVersion: {
                    "4": "SV1OP2",
                    "6": "SV1OP3",
                    "8": "SV1OP4"
                }
            }
        }
     */

    private static final Logger LOGGER = LogManager.getLogger(VersionIdentifier.class);

    /**
     * Keys are FrontEndUrlUtils.generateHash(url, verb); remove() receives keys already in this
     * form.
     */
    private Map<String, OperationIdentifier> operationIdentifierByUrlVerb = new HashMap<>();

    public VersionIdentifier() {
    }

    /**
     * Takes the given map without copying it; clone() passes in a freshly built map.
     */
    private VersionIdentifier(Map<String, OperationIdentifier> operationIdentifierByVerb) {
        this.operationIdentifierByUrlVerb = operationIdentifierByVerb;
    }

    /**
     * Adds an operation to the map. If the operation entry already exist then new entry is added to it
     * @param frontEndUrl Front End URL of the operation
     * @param verb Verb of the operation
     * @param version Version of the operation
     * @param operationId Operation ID of the unique operation
     */
    public void addOperation(String frontEndUrl, String verb, String version, String operationId) {
        LOGGER.debug("Adding Version mapping with version {}, frontend url {}, verb {}, operationid {}",
                version, frontEndUrl, verb, operationId);
        // Lookups must build the key with the same hash, or they will miss entries made here.
        String urlVerbHash = FrontEndUrlUtils.generateHash(frontEndUrl, verb);
        if(operationIdentifierByUrlVerb.get(urlVerbHash) == null) {
            OperationIdentifier operationIdentifier = new OperationIdentifier();
            operationIdentifier.addOperationWithVersion(version, operationId);
            operationIdentifierByUrlVerb.put(urlVerbHash, operationIdentifier);
        } else {
            operationIdentifierByUrlVerb.get(urlVerbHash).addOperationWithVersion(version, operationId);
        }

    }

    /**
     * Returns the operation Id for the Front end URL, verb and version
     * @param frontEndUrl Front end URL
     * @param verb Verb
     * @param version version
     * @return Unique Operation Id
     */
    public String getOperation(String frontEndUrl, String verb, String version) {
        OperationIdentifier operationIdentifier = operationIdentifierByUrlVerb
                .get(FrontEndUrlUtils.generateHash(frontEndUrl, verb));
        if(operationIdentifier == null) {
            LOGGER.error("No Front end URL mapping is found with url {} and verb {}", frontEndUrl, verb);
            throw new MobileFabricRuntimeException(String.format("No Front end URL mapping is found with url %s and verb %s",
                    frontEndUrl, verb));
        }
        // A null or blank version falls back to the highest version, so callers can leave the
        // version out.
        if(StringUtils.isBlank(version)) {
            LOGGER.debug("Version is empty fetching highest available version");
            version = getHighestAvailableVersion(frontEndUrl, verb);
            LOGGER.debug("Highest available version {}", version);
        }
        String operationWithVersion = operationIdentifier.getOperationWithVersion(version);
        // A known URL and verb with an unknown version throws, with a message that names the
        // version.
        if (operationWithVersion == null) {
            LOGGER.error("No Front end URL mapping is found with url {}, verb {} and version {}",
                    frontEndUrl, verb, version);
            throw new MobileFabricRuntimeException(String.format("No Front end URL mapping is found with url %s, verb %s and version %s",
                    frontEndUrl, verb, version));
        }
        return operationWithVersion;
    }

    /**
     * Removes the version entry
     * @param urlVerb Combination of front end URL and Verb
     * @param version Version
     */
    public void remove(String urlVerb, String version) {
        // urlVerb is expected to be the hash key already, as returned by getConfiguredUrlVerbs,
        // not a raw URL.
        LOGGER.debug("Removing version mapping with url and verb {}, version {}", urlVerb, version);
        OperationIdentifier operationIdentifier = operationIdentifierByUrlVerb.get(urlVerb);
        if(operationIdentifier != null) {

            operationIdentifier.removeOperationWithVersion(version);
            // Drops the URL and verb once no version remains, so isEmpty() can tell the parent to
            // remove the service.
            if(operationIdentifier.isEmpty()) {
                operationIdentifierByUrlVerb.remove(urlVerb);
            }
        }
    }

    public boolean isEmpty() {
        return operationIdentifierByUrlVerb.isEmpty();
    }

    /**
     * Returns the highest version for the Front end URL and verb
     * @param frontEndUrl Front end URL
     * @param verb Verb
     * @return highest version
     */
    public String getHighestAvailableVersion(String frontEndUrl, String verb) {
        // Throws, rather than returning null, when the URL and verb has no mapping.
        OperationIdentifier operationIdentifier = operationIdentifierByUrlVerb
                .get(FrontEndUrlUtils.generateHash(frontEndUrl, verb));
        if(operationIdentifier == null) {
            LOGGER.error("No Front end URL mapping is found with url {} and verb {}", frontEndUrl, verb);
            throw new MobileFabricRuntimeException(String.format("No Front end URL mapping is found with url %s and verb %s",
                    frontEndUrl, verb));
        }
        return operationIdentifier.getHighestVersion();
    }

    /**
     * Returns the configured front end URL and verb combinations
     * @return Set of front end URL and verb combinations
     */
    public Set<String> getConfiguredUrlVerbs() {
        // Returns the live key set; callers that change the map while going through it need a
        // copy.
        return operationIdentifierByUrlVerb.keySet();
    }

    /**
     * Clones each OperationIdentifier, so the copy shares no mutable mapping with this instance.
     */
    @Override
    protected VersionIdentifier clone() {
        LOGGER.debug("Cloning versionIdentifier");
        Map<String, OperationIdentifier> operationIdentifierByVerbCopy = operationIdentifierByUrlVerb.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> entry.getValue().clone()));
        LOGGER.debug("Cloning versionIdentifier finished");
        return new VersionIdentifier(operationIdentifierByVerbCopy);
    }
}
