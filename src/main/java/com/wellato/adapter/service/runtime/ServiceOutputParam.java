package com.wellato.adapter.service.runtime;

/**
 * A named value of the output of a service.
 */
public class ServiceOutputParam extends AbstractServiceParam implements ServiceOutput {

    public ServiceOutputParam(String name, Object value) {
        super(name, value);
    }
}
