/*
 * Declares the configuration keys, the template file extension and the header names used by the
 * stub data provider. It also declares one typed setting, DISABLE_ALL_STUB_RESPONSE, read as a
 * Boolean that defaults to false.
 */
package com.solvavo.middleware.dataprovider.stub;

import com.solvavo.middleware.config.ConfigProperty;

public final class StubConfigProperties<T extends Comparable<T>> extends ConfigProperty<T> {

    public static final String STUB_RESPONSE = "stub.response";

    public static final String STUB_INPUT_TEMPLATE = "stub.input.template";

    public static final String STUB_INPUT_TEMPLATE_EXTENSION = ".stub";

    public static final String X_KONY_STUB_RESPONSE_HEADER_NAME = "X-Kony-Stub-Response";

    public static final String X_KONY_STUB_REQUEST_HEADER_NAME = "X-Kony-Stub-Request";

    @SuppressWarnings("squid:S115")
    public static final StubConfigProperties<Boolean> DISABLE_ALL_STUB_RESPONSE =
            new StubConfigProperties<>("KONY_SERVER_DISABLE_ALL_STUB_RESPONSE", 
                    Boolean.class, false);

    /**
     * Private, so the constants declared here are the only instances; the key, type and default
     * are handed to ConfigProperty unchanged.
     */
    private StubConfigProperties(String propertyKey, Class<T> type, T defaultValue) {
        super(propertyKey, type, defaultValue);
    }

}
