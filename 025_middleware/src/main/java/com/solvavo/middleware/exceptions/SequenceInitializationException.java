package com.solvavo.middleware.exceptions;

import org.apache.log4j.Logger;

/**
 * An initialization exception should be thrown by any {@link com.solvavo.middleware.api.sequence.Sequence Sequence}
 * implementation when it is unable to properly initialize). A valid error code
 * must always be specified along with the exception to indicate the cause of
 * the error. The controller will pass the error code back to the client.
 * 
 */
public class SequenceInitializationException extends MiddlewareException {

    /**
     * Serializable number
     */
    private static final long serialVersionUID = 1L;
    /**
     * Shared logger. The delegating constructor logs through the main one.
     */
    private static final Logger LOGGER = Logger.getLogger(SequenceInitializationException.class);

    /**
     * Name of the sequence to which the processor that threw this exception
     * belongs
     */
    private String sequenceName;

    /**
     * Name of the processor that threw this exception. Should be a fully
     * qualified name to avoid ambiguity.
     */
    private String processorName;

    /**
     * Creates a new SequenceInitializationException with the name of the sequence and
     * processor (script) that threw this exception. An error code and message
     * are required.
     * 
     * @param sequenceName
     *            The name of the sequence in which this processor was called.
     * @param processorName
     *            The name of the processor that threw this exception.
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     */
    public SequenceInitializationException(String sequenceName, String processorName, String errorCode, String message) {
        // Both names are stored as given, so null is possible only through this constructor or the
        // setters.
        super(errorCode, message);
        this.sequenceName = sequenceName;
        this.processorName = processorName;
        LOGGER.debug("SequenceInitialization exception created with sequence name, processor name, error code and message.");
    }

    /**
     * Creates a new SequenceInitializationException with no sequence name, no processor name, and
     * error code and message.
     * 
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     * 
     */
    public SequenceInitializationException(String errorCode, String message) {
        // Delegates with empty names, so the getters return empty strings rather than null.
        this("", "", errorCode, message);
    }

    /**
     * Gets the name of the sequence in which this processor (that threw this
     * exception) was called.
     * 
     * @return The name of the sequence in which this processor was called.
     */
    public String getSequenceName() {
        return this.sequenceName;
    }

    /**
     * Gets the name of the processor that threw this exception.
     * 
     * @return The name of the processor that threw this exception.
     */
    public String getProcessorName() {
        return this.processorName;
    }

    /**
     * Sets the name of the sequence in which this processor (that threw this
     * exception) was called.
     * 
     * @param name
     *            The name of the sequence in which this processor was called.
     */
    public void setSequenceName(String name) {
        // The names are not final, so they can be set after construction to say which sequence
        // failed to initialize.
        this.sequenceName = name;
    }

    /**
     * Sets the name of the processor that threw this exception.
     * 
     * @param name
     *            The name of the processor that threw this exception.
     */
    public void setProcessorName(String name) {
        this.processorName = name;
    }

}
