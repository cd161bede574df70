/*
 * Describes a record type as named metadata holding an ordered list of element metadata. Elements
 * are appended in call order with duplicates kept, and are read back through an unmodifiable view.
 */
package com.wellato.integration.params;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An object (record) with named elements.
 */
public class ObjectMetadata extends CustomMetadata {

    private final List<CustomMetadata> elements = new ArrayList<>();

    public ObjectMetadata(String name) {
        super(name);
    }

    public void addElements(CustomMetadata element) {
        elements.add(element);
    }

    public List<CustomMetadata> getElements() {
        return Collections.unmodifiableList(elements);
    }
}
