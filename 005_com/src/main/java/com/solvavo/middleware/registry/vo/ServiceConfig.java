/*
 * Wraps a service's config-param list and looks entries up by exact name.
 */
package com.solvavo.middleware.registry.vo;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration parameters of a service, looked up by name.
 * 
 */

@XmlRootElement
public class ServiceConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<ConfigParam> serviceConfig = new ArrayList<ConfigParam>();

    @XmlElement(name = "config-param")
    public ArrayList<ConfigParam> getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ArrayList<ConfigParam> serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public ConfigParam getConfigParam(String key) {
        ConfigParam configParam = null;
        ArrayList<ConfigParam> cparams = this.getServiceConfig();
        // The loop never stops early, so with duplicate names the last match wins. No match
        // returns null, and a null key throws NullPointerException.
        for (ConfigParam cparam : cparams) {
            if (key.equals(cparam.getName())) {
                configParam = cparam;
            }
        }
        return configParam;
    }

    /**
     * Same scan as getConfigParam, but it returns the value. A null result means either no such
     * name or a param whose value is null.
     */
    public String getConfigParamValue(String key) {
        String paramValue = null;
        ArrayList<ConfigParam> cparams = this.getServiceConfig();
        for (ConfigParam cparam : cparams) {
            if (key.equals(cparam.getName())) {
                paramValue = cparam.getValue();
            }
        }
        return paramValue;
    }

}
