/*
 * Represents an object-service event identified by service id, object id, operation id and
 * version, and defines equality and hashing on those four values alone. It also builds the
 * attribute map that goes with the event. The RAISE_EVENT_WITH_SERVICE_INVOCATION flag is always
 * true, and clientUUID and tokenId are copied from the event's additional metadata only when they
 * are non-blank.
 */
package com.solvavo.middleware.api.events.impl;

import com.wellato.mobilefabric.util.EqualsHelper;
import com.solvavo.middleware.api.events.EventData;
import com.solvavo.middleware.api.events.ObjectServiceEvent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * @see EventData
 */
public class ObjectServiceAutoEvent extends ObjectServiceEvent {
	
    public ObjectServiceAutoEvent(String serviceId, String objectId, String operationId, String version) {
        super(serviceId, objectId, operationId, version);
    }

    @Override
    public boolean equals(Object obj) {
        // A non-null result from preCheckEquals is final; null means the four-field comparison
        // below decides.
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }

        ObjectServiceAutoEvent other = (ObjectServiceAutoEvent) obj;
        return EqualsHelper.checkEquals(true, getServiceId(), other.getServiceId(), getObjectId(), other.getObjectId(),
            getOperationId(), other.getOperationId(), getVersion(), other.getVersion());
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals, so equal events hash alike.
        return EqualsHelper.buildHashCode(getServiceId(), getObjectId(), getOperationId(), getVersion());
    }

    protected Map<String, Object> buildAttributeMap(EventData eventData) {
        Map<String, Object> attributeMap = new HashMap<>();
        attributeMap.put("RAISE_EVENT_WITH_SERVICE_INVOCATION", true);
        // Metadata values are cast to String, so a non-string value throws ClassCastException;
        // null or blank values are left out of the map.
        String clientUUID = (String) eventData.getAdditionalMetadata("clientUUID");
        String tokenId = (String) eventData.getAdditionalMetadata("tokenId"); 
        if (StringUtils.isNotBlank(clientUUID)) {
            attributeMap.put("clientUUID", clientUUID);
        }
        if (StringUtils.isNotBlank(tokenId)) {
            attributeMap.put("tokenId", tokenId);
        }
        return attributeMap;
    }

}
