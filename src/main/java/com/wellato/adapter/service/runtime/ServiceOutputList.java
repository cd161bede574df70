package com.wellato.adapter.service.runtime;

/**
 * A dataset of the output of a service.
 */
public class ServiceOutputList extends AbstractServiceList implements ServiceOutput {

    public ServiceOutputList() {
        super(null);
    }

    public ServiceOutputList(String name) {
        super(name);
    }
}
