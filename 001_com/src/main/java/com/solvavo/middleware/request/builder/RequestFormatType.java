/*
 * Enumerates request formats and gives each one a RequestBuilder, plus defaults for the logical
 * resource URL, the identity service type and the metadata flag. integration overrides only the
 * service type, metadata overrides the URL and the flag, and the other constants keep every
 * default. getByString converts a name to a constant and turns any failure into an
 * AppRegistryException.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.mbaas.MBAASLogicalUrlEnum;
import com.solvavo.middleware.registry.AppRegistryException;

public enum RequestFormatType {

    integration {
        // Each call creates a new builder, so no instance is shared between calls.
        @Override public RequestBuilder getBuilder() {
            return new IntegrationServiceRequestBuilder();
        }

        @Override public String getIdentityResourceServiceType() {
            return "Integration";
        }
    },
    objectService {
        @Override public RequestBuilder getBuilder() {
            return new ObjectServiceRequestBuilder();
        }
    },
    /**
     * binary, operations and objects all use ObjectRequestBuilder, unlike objectService.
     */
    binary {
        @Override public RequestBuilder getBuilder() {
            return new ObjectRequestBuilder();
        }
    },
    operations {
        @Override public RequestBuilder getBuilder() {
            return new ObjectRequestBuilder();
        }
    },
    objects {
        @Override public RequestBuilder getBuilder() {
            return new ObjectRequestBuilder();
        }
    },
    metadata {
        @Override public RequestBuilder getBuilder() {
            return new MetadataRequestBuilder();
        }

        @Override public String getLogicalResourceUrl() {
            return MBAASLogicalUrlEnum.METADATA_LOGICAL_USER_URL
                .getResourcePath();
        }

        @Override public boolean isMetadata() {
            return true;
        }
    };

    public abstract RequestBuilder getBuilder();

    public String getLogicalResourceUrl() {
        return MBAASLogicalUrlEnum.INTEGRATION_LOGICAL_ADMIN_URL
            .getResourcePath();
    }

    public String getIdentityResourceServiceType() {
        return "ObjectService";
    }

    public boolean isMetadata() {
        return false;
    }

    /**
     * valueOf needs the exact, case-sensitive constant name, so "metadata" matches but "Metadata"
     * does not; null or unknown names are caught and rethrown with code 14045 and the invalid_url
     * message.
     */
    public static RequestFormatType getByString(String requestFormatType)
        throws AppRegistryException {
        try {
            return RequestFormatType.valueOf(requestFormatType);
        } catch (Exception e) {
            String errorCode = "14045";
            String errorMessage =
                AppRegistryException.getErrorMessageForKey("invalid_url");
            throw new AppRegistryException(errorCode, errorMessage);
        }
    }
}
