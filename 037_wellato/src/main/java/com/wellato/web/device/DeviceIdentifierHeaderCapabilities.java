/*
 * Holds six String values behind plain getters and setters, with no logic tying them together.
 * Every field starts as null and each setter stores its argument exactly as given, without
 * trimming or checks, so a getter returns null for any value never set.
 */
package com.wellato.web.device;

public class DeviceIdentifierHeaderCapabilities {
    /**
     * Unlike IndividualDeviceFamily, nothing here trims input, so surrounding spaces reach callers
     * unchanged.
     */
    private String userAgent;
    private String acceptHeader;
    private String wapProfile;
    private String operaMiniPhone;
    private String uaPixels;
    private String profile;
    
    public String getUserAgent() {
        return userAgent;
    }
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
    public String getAcceptHeader() {
        return acceptHeader;
    }
    public void setAcceptHeader(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }
    public String getWapProfile() {
        return wapProfile;
    }
    public void setWapProfile(String wapProfile) {
        this.wapProfile = wapProfile;
    }
    public String getOperaMiniPhone() {
        return operaMiniPhone;
    }
    public void setOperaMiniPhone(String operaMiniPhone) {
        this.operaMiniPhone = operaMiniPhone;
    }
    public String getUaPixels() {
        return uaPixels;
    }
    public void setUaPixels(String uaPixels) {
        this.uaPixels = uaPixels;
    }
    public String getProfile() {
        return profile;
    }
    public void setProfile(String profile) {
        this.profile = profile;
    }
    
    
}
