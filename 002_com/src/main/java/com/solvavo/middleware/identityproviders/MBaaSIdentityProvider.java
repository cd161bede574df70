package com.solvavo.middleware.identityproviders;

import com.wellato.api.gateway.Gateway;
import com.solvavo.middleware.exceptions.MBaaSException;
import com.solvavo.middleware.registry.vo.Service;

import java.util.Map;

/**
 * MBaaS Identity provider
 * 
 *
 */
public interface MBaaSIdentityProvider {
    
    public static final String IDENTITY_PROVIDER = "identityProvider";

    public static final String IDENTITY_PROVIDER_TYPE = "identityProviderType";
    
    enum CONNECTOR_TYPE_ENUM {
        jsonConnector("JSON"), 
        soapserviceConnector("SOAP"), 
        plainxmlserviceConnector("XML"), 
        javaConnector("Java"), 
        javaConnector2("Java2"), 
        scraperConnector("Scraper"), 
        CompositeConnector("Composite"), 
        LoopingConnector("Looping"), 
        sapConnector("SAP"), 
        siebelConnector("Siebel"), 
        jmsConnector("JMS"), 
        dataAdapterConnector("DataAdapter"), 
        inProcConnector("InProc"), 
        APIProxyConnector("APIProxy"), 
        javaScriptConnector("Javascript"), 
        storageConnector("Storage"), 
        stubConnector("StubConnector"), 
        rulesConnector("RulesConnector");
        
        // Holds short connector name
        private final String shortName;

        // Constructor of ConnectorType Enum class to set short name of the Connector.
        CONNECTOR_TYPE_ENUM(String shortName) {
            this.shortName = shortName;
        }

        // Method to get Short Connector Name.
        public String getShortName() {
            return this.shortName;
        }
        
        
    }

    enum IDENTITY_PROVIDER_TYPE_ENUM {
        Salesforce,
        sky,
        oauth2,
        facebook
    }
    
    /*
     * getting the identity provider type from the service registry configuration
     */
    String getIdentityProviderType(Service service);
    
    /*
     * getting the identity provider URL from the service registry configuration
     */
    String getIdentityProviderURL(Service service);

    /*
     * Identity provider specific backend tokens from MBaaS Gateway
     */
    Map<String,Object> getBackendTokens(Gateway gateway) throws MBaaSException;
    
    /*
     * Populating the identity provider specific changes to the service from MBaaS Gateway
     */
    Service popoulateIdentityProviderChanges(Gateway gateway) throws MBaaSException;
    
    Service addServiceHeaders(Service service, String headerName, String headerValue, String scope);
    
    Service addServiceInput(String inputName, String inputValue);
 }
