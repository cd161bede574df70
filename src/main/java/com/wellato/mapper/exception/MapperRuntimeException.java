package com.wellato.mapper.exception;

/**
 * Unchecked failure while a mapping runs (a node that cannot be written, a failing expression).
 */
public class MapperRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MapperRuntimeException(String message) {
        super(message);
    }

    public MapperRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
