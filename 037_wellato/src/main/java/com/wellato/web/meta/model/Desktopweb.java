/*
 * Extends CommonProps with four extra String settings and is the type of MetaConfig's desktopweb
 * field. Unlike the Spa classes, it adds fields of its own.
 */
package com.wellato.web.meta.model;

@SuppressWarnings("nls")
public class Desktopweb extends CommonProps {
   
    /**
     * All four start null and are stored and returned as given.
     */
    private String preventxfs;
    
    private String style;
    
    private String bodyalign;
    
    private String javascripterrormsg;
    
    
    public String getPreventxfs() {
        return preventxfs;
    }

    public void setPreventxfs(String preventxfs) {
        this.preventxfs = preventxfs;
    }

    public String getBodyalign() {
        return bodyalign;
    }

    public void setBodyalign(String bodyalign) {
        this.bodyalign = bodyalign;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getJavascripterrormsg() {
        return javascripterrormsg;
    }

    public void setJavascripterrormsg(String javascripterrormsg) {
        this.javascripterrormsg = javascripterrormsg;
    }
    
}
