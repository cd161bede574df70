package com.solvavo.middleware.utilities;

import org.apache.commons.text.StringEscapeUtils;

/**
 * XML helpers of the middleware.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Escapes a value for use as XML text or attribute content (&amp;, &lt;, &gt;, quotes and
     * apostrophes; characters invalid in XML 1.0 are dropped). Null stays null.
     */
    public static String escapeXmlResponse(String value) {
        return StringEscapeUtils.escapeXml10(value);
    }
}
