package com.solvavo.middleware.mbaas;

/**
 * Logical resource paths that the identity gateway authorizes against. The app id is appended
 * directly to the path (and, for app users, "/" + resource name), e.g. "/integration/user/" +
 * appId.
 */
public enum MBAASLogicalUrlEnum {

    INTEGRATION_LOGICAL_USER_URL("/integration/user/"),
    INTEGRATION_LOGICAL_ADMIN_URL("/integration/admin/"),
    METADATA_LOGICAL_USER_URL("/metadata/user/");

    private final String resourcePath;

    MBAASLogicalUrlEnum(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
