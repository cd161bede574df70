/*
 * Resolves a front-end URL and HTTP verb, plus an optional version, to an operation id. Mappings
 * are keyed by FrontEndUrlUtils.generateHash(url, verb), and each key holds an OperationIdentifier
 * that maps versions to operation ids. getOperation falls back to the highest version when no
 * version is given, and raises an opstatus through FabricRuntimeExceptionUtil when nothing
 * matches. remove works on the hashed key rather than a raw URL, and clone gives each
 * OperationIdentifier its own copy.
 */
package com.solvavo.middleware.frontendurls;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.utilities.FabricRuntimeExceptionUtil;
import com.solvavo.middleware.utilities.FrontEndUrlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class VersionIdentifier {
    
    private static final Logger LOGGER = Logger.getLogger(VersionIdentifier.class);
    
    /**
     * Keys are the hash of URL and verb, not the raw URL, so every lookup must hash its inputs the
     * same way addOperation does.
     */
    private Map<String, OperationIdentifier> operationIdentifierByUrlVerb;
    
    public VersionIdentifier() {
        operationIdentifierByUrlVerb = new HashMap<>();
    }
    
    /**
     * Used only by clone; it stores the given map as is, without copying it.
     */
    private VersionIdentifier(Map<String, OperationIdentifier> operationIdentifierByVerb) {
        this.operationIdentifierByUrlVerb = operationIdentifierByVerb;
    }
    
    public void addOperation(String frontEndUrl, String verb, String version, String operationId) {
        
        LOGGER.D().debugLog(Logger.T, "Adding Version mapping with version {}, frontend url {}, verb {}, operationid {}", version, frontEndUrl, verb, operationId);
        
        String urlVerbHash = FrontEndUrlUtils.generateHash(frontEndUrl, verb);
        
        // The first mapping for a URL/verb pair creates its OperationIdentifier, and later
        // versions for the same pair are added to that same instance.
        if (operationIdentifierByUrlVerb.get(urlVerbHash) == null) {
            OperationIdentifier operationIdentifier = new OperationIdentifier();
            operationIdentifier.addOperationWithVersion(version, operationId);
            operationIdentifierByUrlVerb.put(urlVerbHash, operationIdentifier);
        } else {
            operationIdentifierByUrlVerb.get(urlVerbHash).addOperationWithVersion(version, operationId);
        }
    }
    
    public String getOperation(String frontEndUrl, String verb, String version) {
        
        // If this is null, the NO_FRONTEND_URL_AND_VERB_MAPPING opstatus is raised before the
        // version is ever looked at.
        OperationIdentifier operationIdentifier = operationIdentifierByUrlVerb.get(FrontEndUrlUtils.generateHash(frontEndUrl, verb));
        
        if (operationIdentifier == null) {
            LOGGER.E().errorLog(Logger.T, "No Front end URL mapping is found with url {} and verb {}", frontEndUrl, verb);
            FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.NO_FRONTEND_URL_AND_VERB_MAPPING, null, frontEndUrl, verb);
        }
        
        // Null, empty and whitespace-only versions all count as blank. getHighestAvailableVersion
        // hashes the URL and verb again and repeats the lookup already done above.
        if (StringUtils.isBlank(version)) {
            LOGGER.D().debugLog(Logger.T, "Version is empty fetching highest available version");
            version = getHighestAvailableVersion(frontEndUrl, verb);
            LOGGER.D().debugLog(Logger.T, "Highest available version {}", version);
        }
        
        String operationWithVersion = operationIdentifier.getOperationWithVersion(version);
        
        // Reached when the pair is mapped but has no entry for this version, including a blank
        // version whose resolved highest version has no operation.
        if (operationWithVersion == null) {
            LOGGER.E().errorLog(Logger.T, "No Front end URL mapping is found with url {}, verb {} and version {}", frontEndUrl, verb, version);
            FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.NO_FRONTEND_URL_VERB_AND_VERSION_MAPPING, null, frontEndUrl, verb, version);
        }
        
        return operationWithVersion;
    }
    
    /**
     * urlVerb must already be a hash key, such as one returned by getConfiguredUrlVerbs. Once the
     * last version is removed the pair itself is dropped, so isEmpty becomes true when no pairs
     * remain.
     */
    public void remove(String urlVerb, String version) {
        
        LOGGER.D().debugLog(Logger.T, "Removing version mapping with url and verb {}, version {}", urlVerb, version);
        
        OperationIdentifier operationIdentifier = operationIdentifierByUrlVerb.get(urlVerb);
        
        if (operationIdentifier != null) {
            operationIdentifier.removeOperationWithVersion(version);
            if (operationIdentifier.isEmpty()) {
                operationIdentifierByUrlVerb.remove(urlVerb);
            }
        }
    }
    
    public boolean isEmpty() {
        return operationIdentifierByUrlVerb.isEmpty();
    }
    
    public String getHighestAvailableVersion(String frontEndUrl, String verb) {
        OperationIdentifier operationIdentifier = operationIdentifierByUrlVerb.get(FrontEndUrlUtils.generateHash(frontEndUrl, verb));
        
        if (operationIdentifier == null) {
            LOGGER.E().errorLog(Logger.T, "No Front end URL mapping is found with url {} and verb {}", frontEndUrl, verb);
            FabricRuntimeExceptionUtil.throwFabricRuntimeException(Opstatus.NO_FRONTEND_URL_AND_VERB_MAPPING, null, frontEndUrl, verb);
        }
        
        return operationIdentifier.getHighestVersion();
    }
    
    /**
     * Returns the HashMap's live key view of hashed keys, so removing from it removes mappings
     * here.
     */
    public Set<String> getConfiguredUrlVerbs() {
        return operationIdentifierByUrlVerb.keySet();
    }
    
    @Override
    protected VersionIdentifier clone() {
        LOGGER.D().debugLog(Logger.T, "Cloning versionIdentifier");
        
        // Collectors.toMap builds a new map and clones every OperationIdentifier, so version
        // changes made in the copy do not reach this instance's map.
        Map<String, OperationIdentifier> operationIdentifierByVerbCopy = operationIdentifierByUrlVerb.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().clone()));
        
        LOGGER.D().debugLog(Logger.T, "Cloning versionIdentifier finished");
        
        return new VersionIdentifier(operationIdentifierByVerbCopy);
    }
}
