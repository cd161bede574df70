package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * Contract for looking up identity provider details and backend tokens, and for putting provider
 * values into a service config as headers or inputs.
 */
public interface IdentityProvider {

    /**
     * Key names shared by callers; their use is not shown in this interface.
     */
    String IDENTITY_PROVIDER = "identityProvider";
    String IDENTITY_PROVIDER_TYPE = "identityProviderType";

    String getIdentityProviderType(Service serviceConfig);

    String getIdentityProviderURL(Service serviceConfig);

    // Method to fetch the backend tokens for the current request.
    Map<String, Object> getBackendTokens(Gateway gateway) throws MBaaSException;

    /* Method to get the user parametrs and to make changes to service config */
    public Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException;

    /**
     * Service headers are added to the object based on the connector type used for the service
     * @param serviceConfig Service config object
     * @param headerName Name of the header
     * @param paramType Mapping type
     * @param paramValue Header value
     * @return the updated service config
     */
    public Service addServiceHeaders(Service serviceConfig, String headerName, String paramType, String paramValue);

    /**
     * Service input is added to the service config
     * @param inputKey Input key
     * @param inputValue Input Value
     * @return the updated service config
     */
    public Service addServiceInput(String inputKey, String inputValue);

    /*
     * Enumerated values for different types of connector types
     */
    public enum ConnectorType {
        jsonConnector("JSON"),
        soapserviceConnector("SOAP"),
        plainxmlserviceConnector("XML"),
        javaConnector("Java"),
        javaConnector2("Java2"),
        scraperConnector("Scraper"),
        CompositeConnector("Composite"),
        LoopingConnector("Looping"),
        dataAdapterConnector("DataAdapter"),
        inProcConnector("InProc"),
        APIProxyConnector("APIProxy"),
        javaScriptConnector("Javascript"),
        storageConnector("Storage"),
        stubConnector("Stub"),
        rulesConnector("Rules"),
        workflowConnector("Workflow");

        private final String shortName;

        private ConnectorType(String shortName){
            this.shortName = shortName;
        }

        public String getShortName(){
            return shortName;
        }

        /**
         * Compares against the Java constant name, not the short name, and ignores case, so
         * "JSONCONNECTOR" matches but "JSON" does not.
         */
        public boolean nameEquals(String connectorType){
            return this.name().equalsIgnoreCase(connectorType);
        }

        /**
         * Returns null for a null or unknown name instead of throwing, so callers must check the
         * result.
         */
        public static ConnectorType getByName(String connectorType){
            for(ConnectorType ct : values()) {
                if(ct.nameEquals(connectorType))
                    return ct;
            }
            return null;
        }
    }
}
