package com.wellato.adapter.service.runtime;

/**
 * A named value of the input of a service.
 */
public class ServiceInputParam extends AbstractServiceParam implements ServiceInput {

    public ServiceInputParam(String name, Object value) {
        super(name, value);
    }
}
