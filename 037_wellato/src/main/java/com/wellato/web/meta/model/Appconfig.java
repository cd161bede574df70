/*
 * Groups application-wide settings as plain String properties, reached from MetaConfig through its
 * appconfig field. Every value is kept as raw text: nothing here parses, splits or validates
 * values, and setters store their arguments as given. All fields start null except noCacheDir,
 * which starts as "nocache".
 */
package com.wellato.web.meta.model;

@SuppressWarnings("nls")
public class Appconfig {

    private String buildoption;

    private String applocales;

    private String sessiontype;

    /**
     * Held as text, not boolean; whatever text was set is returned unchanged.
     */
    private String spa;

    private String appid;

    private String devicedblookup;

    private String smsecure;

    private String cacheId;

    /**
     * Stored exactly as given; no trailing-slash or format handling is done here.
     */
    private String cacheUrl;

    private String baseResourceUrl;

    /**
     * The only preset field, so getNoCacheDir returns "nocache" until setNoCacheDir replaces it.
     * Passing null clears it to null, not back to the default.
     */
    private String noCacheDir = "nocache";

    public String getBuildoption() {
        return buildoption;
    }

    public void setBuildoption(String buildoption) {
        this.buildoption = buildoption;
    }

    public String getApplocales() {
        return applocales;
    }

    public void setApplocales(String applocales) {
        this.applocales = applocales;
    }

    public String getSessiontype() {
        return sessiontype;
    }

    public void setSessiontype(String sessiontype) {
        this.sessiontype = sessiontype;
    }

    public String getSpa() {
        return spa;
    }

    public void setSpa(String spa) {
        this.spa = spa;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getDevicedblookup() {
        return devicedblookup;
    }

    public void setDevicedblookup(String devicedblookup) {
        this.devicedblookup = devicedblookup;
    }

    public String getSmsecure() {
        return smsecure;
    }

    public void setSmsecure(String smsecure) {
        this.smsecure = smsecure;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheUrl() {
        return cacheUrl;
    }

    public void setCacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl;
    }

    public String getBaseResourceUrl() {
        return baseResourceUrl;
    }

    public void setBaseResourceUrl(String baseResourceUrl) {
        this.baseResourceUrl = baseResourceUrl;
    }

    public String getNoCacheDir() {
        return noCacheDir;
    }

    public void setNoCacheDir(String noCacheDir) {
        this.noCacheDir = noCacheDir;
    }

}
