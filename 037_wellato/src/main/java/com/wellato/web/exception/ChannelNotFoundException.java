package com.wellato.web.exception;

/**
 * Exception thrown when the Channel is not built for particular layout
 * environment
 */
public class ChannelNotFoundException extends RuntimeException {
    /**
     * The default message is used when no detail is given. The exception is unchecked, so callers
     * are not forced to catch it.
     */
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE = "Channel not build";

    public ChannelNotFoundException() {
        super(MESSAGE);
    }

    public ChannelNotFoundException(String msg) {
        super(msg);
    }
}
