package com.solvavo.middleware.dataobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Cached form of a pass-through service response: the raw body as the backend sent it, its
 * charset, the response headers and the HTTP status, replayed as is on a cache hit.
 */
public class PassthroughResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object chunkResultObject;
    private String charsetEncoding;
    private HashMap<String, String> headersMap;
    private int statusCode;

    public Object getChunkResultObject() {
        return chunkResultObject;
    }

    public void setChunkResultObject(Object chunkResultObject) {
        this.chunkResultObject = chunkResultObject;
    }

    public String getCharsetEncoding() {
        return charsetEncoding;
    }

    public void setCharsetEncoding(String charsetEncoding) {
        this.charsetEncoding = charsetEncoding;
    }

    public Map<String, String> getHeadersMap() {
        return headersMap;
    }

    /** Keeps a copy, so later changes to the response headers do not reach the cache. */
    public void setHeadersMap(Map<String, String> headersMap) {
        this.headersMap = headersMap == null ? null : new HashMap<String, String>(headersMap);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
