package com.solvavo.middleware.sequence.impl;

import com.solvavo.middleware.config.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.exceptions.ControllerException;
import com.solvavo.middleware.exceptions.ControllerInitializationException;
import com.solvavo.middleware.exceptions.MiddlewareException;
import com.solvavo.middleware.exceptions.Opstatus;
import com.solvavo.middleware.exceptions.ProcessorException;
import com.solvavo.middleware.processor.AsyncProcessor;
import com.solvavo.middleware.processor.Processor;
import com.solvavo.middleware.sequence.AsyncSequence;
import com.solvavo.middleware.sequence.Sequence;
import com.solvavo.middleware.session.Session;
import com.solvavo.middleware.utilities.Enumerations;
import com.solvavo.middleware.utilities.MaskUtils;
import com.solvavo.middleware.utilities.TemplateUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Default in-build sequence implementation of {@link Sequence} and {@link AsyncSequence}
 * Calls one by one the configured downstream operations or sequences.
 * To check metadata set the sequence configuration attr. checkMetadata="true".
 *
 */
public class SequenceImpl implements Sequence, AsyncSequence {

    private static final Logger LOGGER = LogManager.getLogger(SequenceImpl.class);

    private static final String COND_EVAL_TEMPLATE = "#if(${cond}) true #else false #end";

    /**
     * These handlers have no fields, so one instance of each is shared across all sequences and
     * requests.
     */
    private static final SequenceImplAsyncHandler SEQ_ASYNC_HANDLER = new SequenceImplAsyncHandler();
    private static final ProcessorAsyncHandler PROC_ASYNC_HANDLER = new ProcessorAsyncHandler();
    private DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sconfig;
    private boolean initialized;
    private DataController dataController;
    private boolean checkMetadata = false;

    /**
     * Only the first call takes effect; later calls with another config or controller are ignored.
     */
    public void initConfig(DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration sc, DataController dc) throws ControllerInitializationException {
        if (initialized) {
            return;
        }

        // validate and init
        dataController = dc;
        sconfig = sc;

        String metadataCheck = sconfig.getCheckMetadata();
        // Only the exact lowercase string "true" turns on metadata checks; "TRUE" or " true" leave
        // them off.
        if (metadataCheck != null && metadataCheck.equals("true")) {
            checkMetadata = true;
        }
        initialized = true;
        return;
    }

    public DataControllerResponse execute(DataControllerRequest controllerRequest)
            throws ControllerInitializationException, ControllerException {
        // One response is shared by every processor in the sequence, so later processors see and
        // add to earlier results.
        DataControllerResponse dcResponse = new DataControllerResponseImpl();
        String seqName = sconfig.getName();
        DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef[] pra = sconfig.getProcessorRefArray();

        String processorName = null;
        for (int i = 0; i < pra.length; i++) {

            // Names are trimmed, so " a " in config finds processor "a".
            processorName = pra[i].getName().trim();
            LOGGER.debug("Executing processor {}", processorName);

            // A processor whose condition is false is skipped and the loop goes on to the next
            // one.
            if (isProcessorConditionSatisfied(pra[i], controllerRequest)) {
                Processor processor = dataController.getProcessor(processorName);
                // A ControllerException from any processor stops the loop and later processors do
                // not run.
                executeProcessor(controllerRequest, dcResponse, seqName, processorName, processor);
            } else {
                LOGGER.debug("Did not execute {} as condition did not met the criteria.", processorName);
            }
        }
        return dcResponse;
    }

    /**
     * Execute AsyncSequence
     * Run one by one processor or operation in processor refs
     * Maintain Context with handler SequenceImplAsyncHandler to trigger execution of next operation in sequence
     * on success.
     *
     * @param controllerRequest  processed DataControllerRequest object
     * @param parentContext      Context object with synchronous and asynchronous handlers
     */
    @Override
    public void execute(DataControllerRequest controllerRequest, Context parentContext) {
        DataControllerResponse dcResponse = new DataControllerResponseImpl();
        String seqName = sconfig.getName();
        DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef[] pra = sconfig.getProcessorRefArray();
        // Starts the chain at index 0; each step calls back into executeAsync until the index
        // passes the end.
        executeAsync(seqName, pra, controllerRequest, dcResponse, 0, parentContext);
    }

    /**
     * Self executing recursion
     * On success on handles next index or stop if over
     * Execution of "execute" and "onSuccess" is cycle
     * but there are 2 invocation - in processing finish and in succes event of handler successfully
     *
     * @param seqName alias name
     * @param processorRefArray operations in sequence
     * @param request DataControllerRequest
     * @param response DataControllerResponse
     * @param index counter of current operation in processor refs
     * @param parentContext of this Sequence "execute" invocation
     *                      handler should map to this Sequence behaviour - it should call back parent handler onSuccess
     *                      of parent context when last operation in processor refs finished successfully
     */
    protected void executeAsync(String seqName,
                                DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef[] processorRefArray,
                                DataControllerRequest request,
                                DataControllerResponse response, int index, Context parentContext) {
        // The parent handler must be an AsyncHandler, or this cast throws ClassCastException.
        AsyncHandler parentHandler = (AsyncHandler) parentContext.getHandler();
        Context context = new Context();
        // Call back parent handler onSuccess when no more operations needs to be executed
        if (index >= processorRefArray.length) {
            parentHandler.onSuccess(request, response, parentContext);
            return;
        }

        String processorName = processorRefArray[index].getName().trim();
        LOGGER.debug("Executing processor {}", processorName);
        // prepare context to update in current processor execution
        // index to mark position of current operation if any operation remains to be executed
        context.put("seqName", seqName);
        context.put("processorName", processorName);
        context.put("index", index);
        context.put("processorRefArray", processorRefArray);
        context.put("sequenceImpl", this);
        context.put("parentContext", parentContext);
        // The handler key makes the sequence handler the callback for this step.
        context.put("handler", SEQ_ASYNC_HANDLER);

        // check if operation should be executed
        if (!isProcessorConditionSatisfied(processorRefArray[index], request)) {
            LOGGER.debug("Did not execute {} as condition did not met the criteria.", processorName);
            // execute next operation
            executeAsync(seqName, processorRefArray, request, response, index + 1, parentContext);
            return;
        }
        // try to execute current operation
        try {
            Processor processor = dataController.getProcessor(processorName);
            //if current processor is AsyncProcessor it itself takes care of parentContext call back
            if (processor instanceof AsyncProcessor) {
                // No recursion here: the sequence goes on only when the processor's callback
                // reaches SequenceImplAsyncHandler.onSuccess.
                executeProcessorAsync(request, response, seqName, processorName, (AsyncProcessor) processor, context);
            } else {
                executeProcessor(request, response, seqName, processorName, processor);
                // execution in current thread
                // continue immediately with the next operation in seq.
                executeAsync(seqName, processorRefArray, request, response, index + 1, parentContext);
            }
        } catch (MiddlewareException e) {
            // transfer control to parentContext execute onError
            // Current executeAsync does not handle onError.
            parentHandler.onError(request, response, e, context);
        }
    }

    /**
     * Evaluate condition of this processor
     *
     * @param processorRef processor reference
     * @param controllerRequest input request
     * @return true if processor condition is met
     */
    protected static boolean isProcessorConditionSatisfied(DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef processorRef,
                                                    DataControllerRequest controllerRequest) {

        String condition = processorRef.getCondition();

        // A missing or blank condition always counts as satisfied.
        if (StringUtils.isBlank(condition)) {
            return true;
        }

        // A new evaluation context is built for each conditional processor, so values set by
        // earlier processors are seen.
        VelocityContext evalContext = getEvalContext(controllerRequest);
        return evalCondition(condition, evalContext);
    }

    /**
     * Execute {@link Processor} by invoking execute directly
     * This method ignores Context that support async calls
     *
     * @param controllerRequest input request
     * @param dcResponse DataControllerResponse response object
     * @param seqName Sequence alias
     * @param processorName Processor alias
     * @param processor {@link Processor} executed method
     * @throws ControllerException wrapped {@link ProcessorException}
     */
    protected void executeProcessor(DataControllerRequest controllerRequest, DataControllerResponse dcResponse,
                                    String seqName, String processorName, Processor processor) throws ControllerException {
        try {
            checkMetadata(controllerRequest, seqName, processorName);
            LOGGER.debug("Executing processor {}", processorName);
            processor.execute(controllerRequest, dcResponse);
            return;
        } catch (ProcessorException pe) {
            // The processor's opstatus and HTTP status are kept in the ControllerException.
            throw new ControllerException(pe.getOpstatusCode(), pe.getHttpStatusCode(), pe.getMessage(), pe);

        }
    }

    /**
     * Execute {@link AsyncProcessor} by invoking execute with new Context that
     * ensures that current processor parent (current sequence) {@link AsyncHandler}
     * onSuccess of parent Context is invoked
     *
     * @param controllerRequest input request
     * @param dcResponse DataControllerResponse response object
     * @param seqName Sequence alias
     * @param processorName Processor alias
     * @param processor current {@link AsyncProcessor} executed implementation of execute
     * @param parentContext Context of AsyncProcessor
     * @throws ControllerException if metadata does not match
     */
    protected void executeProcessorAsync(DataControllerRequest controllerRequest, DataControllerResponse dcResponse,
                                         String seqName, String processorName, AsyncProcessor processor, Context parentContext)
            throws ControllerException {
        // A metadata mismatch is thrown before the processor starts, so no callback fires for that
        // step.
        checkMetadata(controllerRequest, seqName, processorName);
        LOGGER.debug("Executing processor {}", processorName);
        Context context = new Context();
        context.put("parentContext", parentContext);
        // The processor's callback goes to ProcessorAsyncHandler, which forwards it to the step
        // context built in executeAsync.
        context.put("handler", PROC_ASYNC_HANDLER);
        processor.execute(controllerRequest, dcResponse, context);
    }

    /**
     * Check metadata of current processor config
     *
     * @param controllerRequest current controller request
     * @param seqName sequence alias
     * @param processorName alias
     * @throws ControllerException if metadata does not match
     */
    protected void checkMetadata(DataControllerRequest controllerRequest, String seqName, String processorName) throws ControllerException {
        // When checkMetadata is off, no processor configuration is looked up.
        if (checkMetadata && !checkMetadata(controllerRequest,
                dataController.getProcessorConfiguration(processorName))) {
            throw new ControllerException(Opstatus.CONTROLLER_SEQUENCE_MISMATCH, new Object[]{processorName});
        }
    }

    /**
     * Copy all parameters and attributes from controllerRequest
     *
     * @param controllerRequest input request
     * @return VelocityContext for evaluation
     */
    protected static VelocityContext getEvalContext(DataControllerRequest controllerRequest) {
        VelocityContext evalContext = new VelocityContext();
        // Populate velocity context with parameters and attr from controller request
        Enumerations.forEach(controllerRequest.getParameterNames(),
                controllerRequest::getParameter, evalContext::put);

        Enumerations.forEach(controllerRequest.getAttributeNames(),
                controllerRequest::getAttribute, evalContext::put);

        return evalContext;
    }

    /**
     * Parse and evaluate condition
     *
     * @param condition wrapping template
     * @param evalContext output of getEvalContext(controllerRequest)
     * @return true if condition is met
     */
    protected static boolean evalCondition(String condition, VelocityContext evalContext) {
        try {

            // For example the condition "$a == 1" becomes "#if($a == 1) true #else false #end".
            String template = COND_EVAL_TEMPLATE.replace("${cond}", condition);
            String strResult = TemplateUtils.evaluateTemplate(template, "sequenceCondition", evalContext);
            // This is a substring test, so any output containing "true" counts as met.
            return strResult.contains("true");
        } catch (Exception ex) {
            MaskUtils.maskTrace(ex.getMessage(), ex);
            // Any evaluation failure, such as bad syntax, makes the condition false and the
            // processor is skipped.
            return false;
        }
    }

    private boolean checkMetadata(DataControllerRequest request,
                                  DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration pc) {
        // Each metadata kind is optional; a configuration with none of them always passes.
        DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata rm = pc.getRequestMetadata();
        if (rm != null) {
            DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata.Param[] param = rm.getParamArray();
            for (int i = 0; i < param.length; i++) {
                String name = param[i].getName();
                String excludedValues = param[i].getExcludedValues();
                // The key must exist; a null value fails only when its excluded values contain
                // "null".
                if (!request.containsKeyInRequest(name)) {
                    LOGGER.error("Metadata Mismatch: {} doesn't exist in request", name);
                    return false;
                }
                // If excludedValues is null a null value is allowed.
                if (request.getParameter(name) == null && StringUtils.contains(excludedValues, "null")) {

                    LOGGER.error("Metadata Mismatch: Value for {} in request is null", name);
                    return false;
                }
            }

        }
        DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.SessionMetadata sm = pc.getSessionMetadata();
        if (sm != null) {
            // The session is read only when session metadata is configured.
            Session session = request.getSession();
            DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.SessionMetadata.Param[] sparam = sm.getParamArray();
            for (int i = 0; i < sparam.length; i++) {
                String name = sparam[i].getName();
                String excludedValues = sparam[i].getExcludedValues();
                if (!session.containsKey(name)) {
                    LOGGER.error("Metadata Mismatch: {} doesn't exists in session", name);
                    return false;
                }
                if (session.getAttribute(name) == null && excludedValues.contains("null")) {
                    LOGGER.error("Metadata Mismatch: Value for {} in session is null", name);
                    return false;
                }
            }
        }
        DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.ContextMetadata cm = pc.getContextMetadata();
        if (cm != null) {
            DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.ContextMetadata.Param[] cparam = cm.getParamArray();
            for (int i = 0; i < cparam.length; i++) {
                String name = cparam[i].getName();
                String excludedValues = cparam[i].getExcludedValues();
                // Presence is checked in the request context, but the null test uses request
                // attributes.
                if (!request.containsKeyInRequestContext(name)) {
                    LOGGER.error("Metadata mismatch: {} doesn't exists in request context", name);
                    return false;
                }
                if (request.getAttribute(name) == null && excludedValues.contains("null")) {
                    LOGGER.error("Metadata mismatch: Value for {} in context is null", name);
                    return false;
                }
            }
        }

        return true;
    }
}
