package com.wellato.adapter.service.runtime;

/**
 * A record of the output of a service.
 */
public class ServiceOutputObject extends AbstractServiceObject implements ServiceOutput {

    public ServiceOutputObject() {
        super(null);
    }

    public ServiceOutputObject(String name) {
        super(name);
    }
}
