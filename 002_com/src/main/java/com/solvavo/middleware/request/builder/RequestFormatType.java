/*
 * Names the request formats a URI can select and gives each the RequestBuilder that assembles its
 * RequestData. binary, operations and objects share ObjectRequestBuilder. metadata alone overrides
 * the logical resource URL and answers true to isMetadata; the rest use the integration admin URL.
 * getByString turns an unknown name into an AppRegistryException.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;

public enum RequestFormatType {
    
    integration {
        @Override
        public RequestBuilder getBuilder(){
            return new IntegrationServiceRequestBuilder();
        }
    },
    objectService{
        
        @Override
        public RequestBuilder getBuilder(){
            return new ObjectServiceRequestBuilder();
        }
    },
    binary{
        @Override
        public RequestBuilder getBuilder(){
            return new ObjectRequestBuilder();
        }
    },
    operations{
        @Override
        public RequestBuilder getBuilder(){
            return new ObjectRequestBuilder();
        }
    },
    objects{
        @Override
        public RequestBuilder getBuilder(){
            return new ObjectRequestBuilder();
        }
    },
    metadata{
        @Override
        public RequestBuilder getBuilder(){
            return new MetadataRequestBuilder();
        }

        @Override
        public String getLogicalResourceUrl() {
            return MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL.getResourcePath();
        }

        @Override
        public boolean isMetadata() {
            return true;
        }
    };

    /**
     * Every constant returns a new builder on each call, so builder state is never shared between
     * requests.
     */
    public abstract RequestBuilder getBuilder();

    public String getLogicalResourceUrl(){
        return MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL.getResourcePath();
    }

    /**
     * valueOf matches constant names exactly and case-sensitively; its exception for an unknown or
     * null name is caught and rethrown as an invalid-URL AppRegistryException.
     */
    public static RequestFormatType getByString(String requestFormatType) throws AppRegistryException {
        try{
            return RequestFormatType.valueOf(requestFormatType);
        }catch(Exception e){
            String errorCode = AppRegistryException.IN_VALID_URL;
            String errorMessage = AppRegistryException.getErrorMessageForKey("invalid_url");
            throw new AppRegistryException(errorCode, errorMessage);
        }
    }

    public boolean isMetadata(){
        return false;
    }
}
