package com.solvavo.middleware.servlet;

import java.util.Arrays;

/**
 * One servlet of the dynamic web configuration, read by Jackson from the JSON array under
 * "servlets": the servlet class name and the URL patterns it serves, e.g.
 * {"className": "com.acme.MyServlet", "urlPattern": ["/my/*"]}.
 */
public class ServletConfigJson {

    private String className;
    private String[] urlPattern;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String[] getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String[] urlPattern) {
        this.urlPattern = urlPattern;
    }

    @Override
    public String toString() {
        return "ServletConfigJson [className=" + className + ", urlPattern=" + Arrays.toString(urlPattern) + "]";
    }
}
