package com.wellato.adapter.service.runtime;

/**
 * A dataset of the input of a service.
 */
public class ServiceInputList extends AbstractServiceList implements ServiceInput {

    public ServiceInputList() {
        super(null);
    }

    public ServiceInputList(String name) {
        super(name);
    }
}
