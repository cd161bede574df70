/*
 * Pairs two DynamicEntityMetadata references, read and written through plain accessors, with no
 * defaults, so each stays null until its setter runs.
 */
package com.solvavo.middleware.connectors.dataadapter;

import com.wellato.dataadapter.annotations.metadata.dynamic.DynamicEntityMetadata;

public class StorageEntityMetadata {

    private DynamicEntityMetadata entityMetadata;

    /**
     * Independent of entityMetadata: setting either field never copies into or changes the other.
     */
    private DynamicEntityMetadata entityMetadataForCreateUpdate;

    public DynamicEntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(DynamicEntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public DynamicEntityMetadata getEntityMetadataForCreateUpdate() {
        return entityMetadataForCreateUpdate;
    }

    public void setEntityMetadataForCreateUpdate(DynamicEntityMetadata entityMetadataForCreateUpdate) {
        this.entityMetadataForCreateUpdate = entityMetadataForCreateUpdate;
    }

}
