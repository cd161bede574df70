package com.wellato.middleware.apps.jdbc.model;

/**
 * Holds the raw properties text of a web app; EnvironmentServiceImpl later parses it as MetaConfig
 * JSON.
 */
public class WebApp {

    private String webappProperties;

    /**
     * @return the webappProperties
     */
    public String getWebappProperties() {
        return webappProperties;
    }

    /**
     * @param webappProperties the webappProperties to set
     */
    public void setWebappProperties(String webappProperties) {
        this.webappProperties = webappProperties;
    }
}
