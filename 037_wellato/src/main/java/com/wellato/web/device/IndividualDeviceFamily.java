/*
 * Describes one device family read from XML attributes, bound through each @XmlAttribute getter
 * and its matching setter. The two regex settings are trimmed and then compiled in their setters.
 * Because of that, the compiled Pattern getters return null until the matching setter has run, and
 * a setter given invalid regex text throws PatternSyntaxException. Text fields default to the
 * empty string, except spamarkup, which defaults to null.
 */
package com.wellato.web.device;

import java.io.Serializable;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlAttribute;

@SuppressWarnings("nls")
public class IndividualDeviceFamily implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name = "";
    private String familyregex = "";
    private String familyuniqueidentifier = "";
    private String excludelastchar = "";
    private String defaultwidth = "";
    private String markup = "";
    /**
     * Kept in step with familyregex; only setFamilyRegex assigns it.
     */
    private Pattern familyregexPattern = null;
    private Pattern familyuniqueidentifierPattern = null;
    private String spamarkup=null;

    @XmlAttribute(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // trim() on a null argument throws NullPointerException, so name can never be set to null.
        this.name = name.trim();
    }

    public Pattern getFamilyRegexPattern() {
        return familyregexPattern;
    }

    @XmlAttribute(name = "familyregex")
    public String getFamilyRegex() {

        return familyregex;
    }

    public void setFamilyRegex(String unTrimmedfamilyregex) {
        this.familyregex = unTrimmedfamilyregex.trim();
        // Compiled from the trimmed text, so " ab+ " becomes the pattern ab+ with no stray spaces
        // to match.
        this.familyregexPattern = Pattern.compile(familyregex);
    }

    public Pattern getFamilyUniqueIndetifierPattern() {
        return familyuniqueidentifierPattern;
    }

    @XmlAttribute(name = "familyuniqueidentifier")
    public String getFamilyUniqueIdentifier() {

        return familyuniqueidentifier;
    }

    public void setFamilyUniqueIdentifier(String unTrimmedfamilyuniqueidentifier) {
        this.familyuniqueidentifier = unTrimmedfamilyuniqueidentifier.trim();
        this.familyuniqueidentifierPattern = Pattern.compile(familyuniqueidentifier);
    }

    @XmlAttribute(name = "excludelastchar")
    public String getExcludeLastChar() {
        return excludelastchar;
    }

    public void setExcludeLastChar(String excludeLastChar) {
        // Stored untrimmed, unlike name, the two regexes and spamarkup.
        this.excludelastchar = excludeLastChar;
    }

    @XmlAttribute(name = "defaultwidth")
    public String getDefaultWidth() {
        return defaultwidth;
    }

    public void setDefaultWidth(String defaultWidth) {
        this.defaultwidth = defaultWidth;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    @XmlAttribute(name = "markup")
    public String getMarkup() {
        return markup;
    }
    
    @XmlAttribute(name = "spamarkup")
    public String getSpamarkup() {
        return spamarkup;
    }

    public void setSpamarkup(String spamarkup) {
        this.spamarkup = spamarkup.trim();
    }

}
