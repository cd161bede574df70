package com.solvavo.middleware.exceptions;

import org.apache.log4j.Logger;

/**
 * A method on a sequence should throw a sequence exception when it is unable to
 * perform the required action). A valid error code must always be specified
 * along with the exception to indicate the cause of the error. The controller
 * will pass the error code back to the client.
 * 
 */
public class SequenceException extends MiddlewareException {

    /**
     * Serializable number
     */
    private static final long serialVersionUID = 1L;
    /**
     * Logger shared by all instances. Each constructor logs a debug line.
     */
    private static final Logger LOGGER = Logger.getLogger(SequenceException.class);

    /**
     * Name of the sequence to which the processor that threw this exception
     * belongs
     */
    private String sequenceName = "";

    /**
     * Name of the processor that threw this exception. Should be a fully
     * qualified name to avoid ambiguity.
     */
    private String processorName = "";

    /**
     * Creates a new SequenceException with the name of the sequence and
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
    public SequenceException(String sequenceName, String processorName, String errorCode, String message) {
        // The sequence and processor names are both stored as given, including null.
        super(errorCode, message);
        this.sequenceName = sequenceName;
        this.processorName = processorName;
        LOGGER.debug("Sequence exception created with sequence name, processor name, error code and message.");
    }

    /**
     * Creates a new SequenceException with the name of the sequence and
     * processor (script) that threw this exception. An error code and message
     * are required.
     * 
     * @param sequenceName
     *            The name of the sequence in which this processor was called.
     * @param processorName
     *            The name of the processor that threw this exception.
     * @param httpStatusCode
     *            The httpStatuscode to be returned
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     */
    public SequenceException(String sequenceName, String processorName, int httpStatusCode, String errorCode,
            String message) {
        // Note the argument order. The HTTP status comes before the error code here, while
        // ProcessorException takes the error code first.
        super(errorCode, message, httpStatusCode);
        this.sequenceName = sequenceName;
        this.processorName = processorName;
        LOGGER.debug("Sequence exception created with sequence name, processor name, HTTP status code, error code and message.");
    }

    /**
     * Creates a new SequenceException with the name of the sequence and
     * processor (script) that threw this exception. An error code and message
     * are required.
     * 
     * @param sequenceName
     *            The name of the sequence in which this processor was called.
     * @param processorName
     *            The name of the processor that threw this exception.
     * @param httpStatusCode
     *            The httpStatuscode to be returned
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     * @param rootException
     *            The root exception (the actual exception that caused this exception to be thrown)
     */
    public SequenceException(String sequenceName, String processorName, int httpStatusCode, String errorCode,
            String message, Exception rootException) {
        // Keeps the root exception as well as the names, code and HTTP status.
        super(errorCode, message, httpStatusCode, rootException);
        this.sequenceName = sequenceName;
        this.processorName = processorName;
        LOGGER.debug("Sequence exception created with sequence name, processor name, HTTP status code, error code, message and root exception.");
    }

    /**
     * Creates a new SequenceException with an error message and code.
     * 
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     */
    public SequenceException(String errorCode, String message) {
        // Leaves both names empty. They can be filled later with the setters, once the calling
        // sequence is known.
        super(errorCode, message);
        LOGGER.debug("Sequence exception created with error code and message.");
    }

    /**
     * Creates a new SequenceException with an error message, code, and root exception.
     * 
     * @param errorCode
     *            The specific error code (a meaningful name, not a number) that
     *            this exception represents.
     * @param message
     *            The long description of this error (for debugging purpose only
     *            - will NOT be relayed to client application).
     * @param rootException
     *            The root exception (the actual exception that caused this exception to be thrown)
     */
    public SequenceException(String errorCode, String message, Exception rootException) {
        // The debug text mentions a sequence name and processor name, but this constructor sets
        // neither of them.
        super(errorCode, message, rootException);
        LOGGER.debug("Sequence exception created with sequence name, processor name, error code, message and root exception.");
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
        // The names are not final, so a handler can attach the sequence or processor name after
        // the exception has been thrown.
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
