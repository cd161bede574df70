/*
 * Base class holding the properties shared, through CommonProps, by every section class. It has
 * two string lists plus version, platform, isDebug, locales, webmanifest, minified and apptitle,
 * all as plain text with getters and setters.
 */
package com.wellato.web.meta.model;

import java.util.List;

@SuppressWarnings("nls")
public class CoreProperties {

    /**
     * Both lists start null, not empty, and setters keep the caller's list object rather than a
     * copy.
     */
    private List<String> csslist = null;
    private List<String> jslist = null;

    private String version;

    private String platform;

    /**
     * A String despite the is-prefix; because the getter is named getIsDebug, bean tools see the
     * property as isDebug, not debug.
     */
    private String isDebug;

    private String locales;

    private String webmanifest;

    /**
     * Kept as text; no boolean conversion happens here.
     */
    private String minified;

    private String apptitle;

    public List<String> getCsslist() {
        return csslist;
    }

    public void setCsslist(List<String> csslist) {
        this.csslist = csslist;
    }

    public List<String> getJslist() {
        return jslist;
    }

    public void setJslist(List<String> jslist) {
        this.jslist = jslist;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIsDebug() {
        return isDebug;
    }

    public void setIsDebug(String isDebug) {
        this.isDebug = isDebug;
    }

    public String getLocales() {
        return locales;
    }

    public void setLocales(String locales) {
        this.locales = locales;
    }

    public String getWebmanifest() {
        return webmanifest;
    }

    public void setWebmanifest(String webmanifest) {
        this.webmanifest = webmanifest;
    }

    public String getMinified() {
        return minified;
    }

    public void setMinified(String minified) {
        this.minified = minified;
    }

    public String getApptitle() {
        return apptitle;
    }

    public void setApptitle(String apptitle) {
        this.apptitle = apptitle;
    }

}
