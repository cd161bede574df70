/*
 * An ordered, append-only list of component metadata for one workflow; the getter returns the live
 * list.
 */
package com.solvavo.middleware.registry.impl;

import com.wellato.component.ComponentMetadata;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowMetadata {
    private final List<ComponentMetadata> components = new ArrayList<>();
    
    public void addComponent(ComponentMetadata component) {
        components.add(component);
    }

    public List<ComponentMetadata> getComponents() {
        return components;
    }
}
