/*
 * Holds one app's web settings, which KonyWebCommon reads from the "konyappconfig" request
 * attribute to choose a channel URL. It is Serializable, so a non-null MetaConfig must also be
 * serializable for serialization to succeed.
 */
package com.wellato.web;

import com.wellato.web.meta.model.MetaConfig;

import java.io.Serializable;

public class KonyAppConfig implements Serializable {

    private static final long serialVersionUID = 1L;
    private String appID = "";
    /**
     * Kept as a string and passed unchanged to DeviceIdentifier.identifyPreferredMarkup.
     */
    private String deviceDBLookup = "false";
    /**
     * When true, non-mobile requests and requests with no matching device channel go to
     * "desktopweb/index".
     */
    private boolean dwSupported = false;
    /**
     * Markups allowed for the spa channel, matched by substring containment; a blank value makes
     * processDoRequest throw ChannelNotFoundException.
     */
    private String spa;
    private MetaConfig metaConfig;

    private boolean smSecure = false;

    public String getDeviceDBLookup() {
        return deviceDBLookup;
    }

    public void setDeviceDBLookup(String deviceDBLookup) {
        this.deviceDBLookup = deviceDBLookup;
    }

    public MetaConfig getMetaConfig() {
        return this.metaConfig;
    }

    public void setMetaConfig(MetaConfig metaConfig) {
        this.metaConfig = metaConfig;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public boolean isSMSecure() {
        return smSecure;
    }

    public void setSMSecure(boolean smSecureField) {
        this.smSecure = smSecureField;
    }

    public void setSpa(String spa) {
        this.spa = spa;
    }

    public String getSpa() {
        return this.spa;
    }

    /**
     * @param dwSupported the dwSupported to set
     */
    public void setDwSupported(boolean dwSupported) {
        this.dwSupported = dwSupported;
    }

    /**
     * @return the dwSupported
     */
    public boolean isDwSupported() {
        return dwSupported;
    }

    @Override
    public String toString() {
        return "appID: " + appID + ", deviceDBLookup: " + deviceDBLookup;
    }
}
