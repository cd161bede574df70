/*
 * Mutable result of device identification, filled by DeviceIdentifier and read by KonyWebCommon to
 * pick a channel.
 */
package com.wellato.web.device;

public class DeviceDetails {
    /**
     * Starts empty rather than null, so updateDevicePreferredML can call contains on it when no
     * device family matched; that case ends as "xhtml/large".
     */
    private String markup = "";
    private String devicecat = "";
    /**
     * Null until a family supplies it; updateDevicePreferredML then falls back to a width of 320.
     */
    private String deviceWidth = null;
    private String imageCategory = null;
    private Integer deviceId = null;
    private String userAgent = null;
    // used for spa markup
    private String spaMarkup = null;

    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public String getDevicecat() {
        return devicecat;
    }

    public void setDevicecat(String devicecat) {
        this.devicecat = devicecat;
    }

    public String getDeviceWidth() {
        return deviceWidth;
    }

    public void setDeviceWidth(String deviceWidth) {
        this.deviceWidth = deviceWidth;
    }

    public String getImageCategory() {
        return imageCategory;
    }

    public void setImageCategory(String imageCategory) {
        this.imageCategory = imageCategory;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getSpaMarkup() {
        return spaMarkup;
    }

    public void setSpaMarkup(String spaMarkup) {
        this.spaMarkup = spaMarkup;
    }
}
