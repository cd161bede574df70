/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * What the event for one iteration of a concurrent loop carries: the loop id, the component and its
 * metadata, the iteration's node and global context, and the future the loop waits on.
 */
package com.wellato.workflow.looping.event;

import java.util.concurrent.CompletableFuture;

import com.wellato.component.ComponentMetadata;
import com.wellato.component.GlobalContext;
import com.wellato.mapper.model.Node;

public class ConcurrentLoopingEventData {

    private final String loopID;
    private final LoopingComponent component;
    private final ComponentMetadata componentMetadata;
    private final Node node;
    private final GlobalContext globalContext;
    private final CompletableFuture<Object> future;

    public ConcurrentLoopingEventData(final String loopID, final LoopingComponent component,
            final ComponentMetadata componentMetadata, final Node node, final GlobalContext globalContext,
            final CompletableFuture<Object> future) {
        this.loopID = loopID;
        this.component = component;
        this.componentMetadata = componentMetadata;
        this.node = node;
        this.globalContext = globalContext;
        this.future = future;
    }

    public String getLoopID() {
        return loopID;
    }

    public LoopingComponent getComponent() {
        return component;
    }

    public ComponentMetadata getComponentMetadata() {
        return componentMetadata;
    }

    public Node getNode() {
        return node;
    }

    public GlobalContext getGlobalContext() {
        return globalContext;
    }

    public CompletableFuture<Object> getFuture() {
        return future;
    }
}
