package com.solvavo.middleware.sequence;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.exceptions.ControllerInitializationException;

/**
 * Non-blocking sequence API
 * with asynchronous call of operation/sequence
 *
 */
public interface AsyncSequence {

    /**
     * <p>
     * The method is used to initialize the configuration of sequence
     * </p>
     * This method can be called by DataController to initialize
     * AsyncSequence configuration
     *
     * @param sc Sequence configuration
     * @param dc Data Controller Instance
     * @throws ControllerInitializationException
     */
    void initConfig(DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sc, DataController dc)
            throws ControllerInitializationException;

    /**
     * <p>Execute sequence asynchronous non-blocking calls
     * to downstream operation/sequence.</p>
     * Controller/AsyncHandlersChain should pass non-null non-modifiable context to the execute method
     * so methods executed in the sequence can use it
     * to continue corresponding AsyncHandlersChain.<p>
     * AsyncSequence implementation should get AsyncHandler context.handler
     * and ensure as many onSuccess invocation with same context.parentContext
     * as AsyncProcessor are supported by current processor or operation
     * invocation easiest way to do it is
     * to use {@link com.solvavo.middleware.sequence.impl.SequenceImpl} implementation<br>
     * Context with synchronous handler can be used to call when this sequence is synchronous or
     * in case of uncaught exception
     *
     * @param controllerRequest  processed DataControllerRequest object
     * @param context            Context object with synchronous and asynchronous handlers
     */
    void execute(DataControllerRequest controllerRequest, Context context);
}
