/*
 * Describes an array input or output. Elements are added one at a time and read back in the order
 * added through an unmodifiable view.
 */
package com.wellato.integration.params;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An array (dataset); its elements describe the items.
 */
public class ArrayMetadata extends CustomMetadata {

    private final List<CustomMetadata> elements = new ArrayList<>();

    public ArrayMetadata(String name) {
        super(name);
    }

    public void addElements(CustomMetadata element) {
        elements.add(element);
    }

    public List<CustomMetadata> getElements() {
        return Collections.unmodifiableList(elements);
    }
}
