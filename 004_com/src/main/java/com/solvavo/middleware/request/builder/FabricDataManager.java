/*
 * Bundles the request manager, response manager, request payload and parent request context so
 * they can be passed around as one object. All four are set once in the constructor and never
 * reassigned, and each getter returns the stored reference as given.
 */
package com.solvavo.middleware.request.builder;

import com.solvavo.middleware.api.processor.impl.RequestPayload;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;

public class FabricDataManager {
    private final FabricRequestManager fabricRequestManager;
    private final FabricResponseManager fabricResponseManager;
    private final RequestPayload requestPayload;
    private final RequestContext parentRequestContext;

    /**
     * No argument is checked, so a null passed here is stored and later returned as null by the
     * matching getter.
     */
    public FabricDataManager(FabricRequestManager fabricRequestManager, FabricResponseManager fabricResponseManager, RequestPayload requestPayload, RequestContext parentRequestContext) {
        this.fabricRequestManager = fabricRequestManager;
        this.fabricResponseManager = fabricResponseManager;
        this.requestPayload = requestPayload;
        this.parentRequestContext = parentRequestContext;
    }

    public RequestContext getParentRequestContext() {
        return this.parentRequestContext;
    }

    public FabricRequestManager getFabricRequestManager() {
        return  this.fabricRequestManager;
    }

    public FabricResponseManager getFabricResponseManager() {
        return this.fabricResponseManager;
    }

    public RequestPayload getRequestPayload() {
        return this.requestPayload;
    }
}
