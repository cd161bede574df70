package com.wellato.dataadapter.annotations.metadata.dynamic;

/**
 * Names the controller class that performs the operations on a dynamically defined entity type.
 */
public class EntityTypeControllerMetadata {

    private final Class<?> controllerType;

    public EntityTypeControllerMetadata(Class<?> controllerType) {
        this.controllerType = controllerType;
    }

    public Class<?> getControllerType() {
        return controllerType;
    }
}
