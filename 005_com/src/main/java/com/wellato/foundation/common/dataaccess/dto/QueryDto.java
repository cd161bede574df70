/*
 * Common contract for query objects: service and application identifiers plus a JSON view of the
 * query's data.
 */
package com.wellato.foundation.common.dataaccess.dto;

import com.google.gson.JsonObject;

public interface QueryDto {

    String getServiceId();
    
    String getAppId();
    
    JsonObject toJson();
}
