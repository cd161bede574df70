package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

public interface IdentityProvider {
    static final String IDENTITY_PROVIDER = "identityProvider";

    static final String IDENTITY_PROVIDER_TYPE = "identityProviderType";


    public enum ConnectorType {
        jsonConnector("JSON"), soapserviceConnector("SOAP"), plainxmlserviceConnector(
                "XML"), javaConnector("Java"), javaConnector2("Java2"), scraperConnector(
                        "Scraper"), CompositeConnector(
                                "Composite"), LoopingConnector("Looping"), dataAdapterConnector(
                                        "DataAdapter"), inProcConnector("InProc"), APIProxyConnector(
                                                "APIProxy"), javaScriptConnector(
                                                        "Javascript"), storageConnector(
                                                                "Storage"), stubConnector(
                                                                        "Stub"), rulesConnector(
                                                                                "Rules"), sapConnector("SAP"), siebelConnector(
                                                                                        "Siebel"), jmsConnector("JMS"), workflowConnector(
                                                                                                "Workflow");

        private final String shortName;

        private ConnectorType(String shortName) {
            this.shortName = shortName;
        }

        public String getShortName() {
            return shortName;
        }

        public boolean nameEquals(String connectorType) {
            return this.name().equalsIgnoreCase(connectorType);
        }

        public static ConnectorType getByName(String connectorType) {
            for (ConnectorType ct : ConnectorType.values()) {
                if (ct.nameEquals(connectorType)) {
                    return ct;
                }
            }
            return null;
        }
    }

    /**
     * Gets the Identity Provider type used for the integrations
     */
    String getIdentityProviderType(Service service);

    /**
     * Gets the Identity provider URL
     */
    String getIdentityProviderURL(Service service);

    /**
     * Gets the Map of Backend Tokens for this Identity Provider
     * 
     * @return Map<String, Object>
     * @throws MBaaSException
     */
    Map<String, Object> getBackendTokens(Gateway gateway) throws MBaaSException;

    /**
     * Applies the identity provider specific changes to the service
     * 
     * @param gateway
     * @throws MBaaSException
     */
    Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException;



    /**
     * Adds or replaces a header param in the service input
     * 
     * @param service
     * @param key
     * @param value
     * @param scope
     */
    Service addServiceHeaders(Service service, String key, String value, String scope);


    /**
     * Add the Service Input Params based on the Identity provider mapping
     * 
     * @param identityProvider
     * @param identityAttributeName
     */
    Service addServiceInput(String identityProvider, String identityAttributeName);


}
