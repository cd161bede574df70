/*
 * Adds a shared set of page settings on top of CoreProperties, which supplies the css and js
 * lists, version and similar values. Desktopweb and the seven Spa classes extend it. As a result,
 * a field added here appears in every section object MetaConfig holds except Appconfig. Every
 * field is a plain property with no default beyond null and no conversion, so flags and sizes stay
 * as text.
 */
package com.wellato.web.meta.model;

import java.util.List;

@SuppressWarnings("nls")
public class CommonProps extends CoreProperties {

    private String noscriptmessage;
    /**
     * Starts null rather than empty, so code iterating it must handle null. The setter keeps the
     * caller's list itself, so later changes to that list show through this object.
     */
    private List<String> importjsfiles = null;
    private String appleicon;
    private String favicon;
    /**
     * The detection and animation flags are Strings, not booleans, and are returned exactly as
     * set.
     */
    private String disableTelephoneDetection;
    private String enableSplashAnimation;
    private String disableAddressDetection;
    private String jspgeneration;
    /**
     * Height and width are separate String fields with no numeric check; a value such as "480" is
     * not parsed here.
     */
    private String splashImageHeight;
    private String bgcolor;
    /**
     * Set independently of the inherited locales field; nothing here keeps the two consistent.
     */
    private String defaultLocale;
    private String category;
    private String splashImageWidth;
    private String splashImage;

    public String getNoscriptmessage() {
        return noscriptmessage;
    }

    public void setNoscriptmessage(String noscriptmessage) {
        this.noscriptmessage = noscriptmessage;
    }

    /**
     * Returns the stored reference, or null if never set.
     */
    public List<String> getImportjsfiles() {
        return importjsfiles;
    }

    public void setImportjsfiles(List<String> importjsfiles) {
        this.importjsfiles = importjsfiles;
    }

    public String getAppleicon() {
        return appleicon;
    }

    public void setAppleicon(String appleicon) {
        this.appleicon = appleicon;
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public String getDisableTelephoneDetection() {
        return disableTelephoneDetection;
    }

    public void setDisableTelephoneDetection(String disableTelephoneDetection) {
        this.disableTelephoneDetection = disableTelephoneDetection;
    }

    public String getEnableSplashAnimation() {
        return enableSplashAnimation;
    }

    public void setEnableSplashAnimation(String enableSplashAnimation) {
        this.enableSplashAnimation = enableSplashAnimation;
    }

    public String getDisableAddressDetection() {
        return disableAddressDetection;
    }

    public void setDisableAddressDetection(String disableAddressDetection) {
        this.disableAddressDetection = disableAddressDetection;
    }

    public String getJspgeneration() {
        return jspgeneration;
    }

    public void setJspgeneration(String jspgeneration) {
        this.jspgeneration = jspgeneration;
    }

    public String getSplashImageHeight() {
        return splashImageHeight;
    }

    public void setSplashImageHeight(String splashImageHeight) {
        this.splashImageHeight = splashImageHeight;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(String defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSplashImageWidth() {
        return splashImageWidth;
    }

    public void setSplashImageWidth(String splashImageWidth) {
        this.splashImageWidth = splashImageWidth;
    }

    public String getSplashImage() {
        return splashImage;
    }

    public void setSplashImage(String splashImage) {
        this.splashImage = splashImage;
    }

}
