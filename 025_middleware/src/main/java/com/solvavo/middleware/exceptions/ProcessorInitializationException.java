package com.solvavo.middleware.exceptions;

import org.apache.log4j.Logger;

/**
 * An initialization exception should be thrown by any {@link com.solvavo.middleware.api.processor.Processor Processor}
 * implementation when it is unable to properly initialize). A valid error code
 * must always be specified along with the exception to indicate the cause of
 * the error. The controller will pass the error code back to the client.
 * 
 */
public class ProcessorInitializationException extends MiddlewareException {

    /**
     * Serializable number
     */
    private static final long serialVersionUID = 1L;
    /**
     * Shared logger. Only the constructor with arguments logs a debug line.
     */
    private static final Logger LOGGER = Logger.getLogger(ProcessorInitializationException.class);

    /**
     * Name of the processor that threw this exception
     */
    private final String processorName;

    /**
     * Creates a new ProcessorInitializationException with a processor name specified. An
     * error code and message are required.
     * 
     * @param processorName
     *            Name of the processor throwing the exception
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     */
    public ProcessorInitializationException(String processorName, String errorCode, String message) {
        // The error code and message go to the parent. Only the processor name is kept in this
        // class.
        super(errorCode, message);
        this.processorName = processorName;
        LOGGER.debug("ProcessorInitialization exception created with processor name, error code and message.");
    }

    /**
     * Creates a new ProcessorInitializationException with no parameters specified.
     * 
     * 
     */
    public ProcessorInitializationException() {
        // The no-argument form sets an empty processor name, not null, and passes no error code or
        // message to the parent.
        this.processorName = "";
    }

    /**
     * Gets the processor that threw this exception
     * 
     * @return The processor name.
     */
    public String getProcessorName() {
        // Returns an empty string, never null, when built with the no-argument constructor.
        return this.processorName;
    }

}
