package com.wellato.mobilefabric.rest;

import java.util.Map;

/**
 * Finds which configured resource URL (a template such as {@code /customers/{id}/orders}) and HTTP verb a
 * request URL belongs to, and which resource it names.
 */
public interface ResourceTracer {

    /**
     * The configured URL template matching the URL and verb.
     *
     * @throws com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException when none matches
     */
    String identifyConfiguredResourceUrl(String url, String verb);

    /**
     * The name of the resource configured for the URL and verb.
     *
     * @throws com.wellato.mobilefabric.exceptions.MobileFabricRuntimeException when none matches
     */
    String getConfiguredResourceName(String url, String verb);

    /**
     * The path parameters of the URL by the names in the template, e.g. template {@code /a/{id}} and URL
     * {@code /a/7} give {id=7}; empty when the URL does not fit the template.
     */
    Map<String, String> resolveToPathParamsByConfigUrl(String configUrl, String url);
}
