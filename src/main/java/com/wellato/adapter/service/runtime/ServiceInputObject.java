package com.wellato.adapter.service.runtime;

/**
 * A record of the input of a service.
 */
public class ServiceInputObject extends AbstractServiceObject implements ServiceInput {

    public ServiceInputObject() {
        super(null);
    }

    public ServiceInputObject(String name) {
        super(name);
    }
}
