/*
 * Runs the processors listed in a sequence configuration against one request, in array order,
 * filling a single shared response. Each processor ref may carry a Velocity condition, evaluated
 * against the request's parameters and attributes; a false condition skips that processor. When
 * the config's metadata flag is "true", each processor's configured request, session and context
 * metadata is checked before it runs, and a mismatch throws ControllerException. The synchronous
 * execute is a plain loop. The asynchronous execute recurses one index at a time, and an
 * AsyncProcessor resumes it through SequenceImplAsyncHandler. initConfig must run before either
 * execute.
 */
package com.solvavo.middleware.sequence.impl;

import com.wellato.adapter.model.Context;
import com.solvavo.middleware.config.DataControllerConfigDocument;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.ContextMetadata;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata.Param;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.SessionMetadata;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef;
import com.solvavo.middleware.controller.AsyncHandler;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.controller.DataControllerRequest;
import com.solvavo.middleware.controller.DataControllerResponse;
import com.solvavo.middleware.controller.impl.DataControllerResponseImpl;
import com.solvavo.middleware.exceptions.ControllerException;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Represents a sequence of Processors to be invoked to serve a request
 * sequentially.
 */
public class SequenceImpl implements Sequence, AsyncSequence {

    private final static Logger LOGGER = LogManager.getLogger(SequenceImpl.class);

    /**
     * The condition is pasted into an #if directive, so it must be a Velocity expression. For
     * example, "$amount > 100" becomes "#if($amount > 100) true #else false #end".
     */
    private static final String COND_EVAL_TEMPLATE = "#if(${cond}) true #else false #end";

    /**
     * Both handlers are stateless, so single static instances are shared by all sequences and
     * requests. All per-step data lives in the Context objects.
     */
    private static final SequenceImplAsyncHandler SEQ_ASYNC_HANDLER = new SequenceImplAsyncHandler();

    private static final ProcessorAsyncHandler PROC_ASYNC_HANDLER = new ProcessorAsyncHandler();

    private SequenceConfiguration sconfig;

    /**
     * Only the first initConfig call stores its configuration and controller; later calls are
     * ignored.
     */
    private boolean initialized;

    private DataController dataController;

    /**
     * Only the exact string "true" enables the checks, so "TRUE" or null leaves them off.
     */
    private boolean checkMetadata;

    /**
     * Both execute methods read sconfig and dataController, so this must run first.
     */
    public void initConfig(SequenceConfiguration sc, DataController dc) {
        if (!initialized) {
            dataController = dc;
            sconfig = sc;
            checkMetadata = "true".equals(sconfig.getCheckMetadata());
            initialized = true;
        }
    }

    public DataControllerResponse execute(DataControllerRequest controllerRequest) throws ControllerException {
        // One response object is passed to every processor in turn, so later processors see, and
        // can overwrite, what earlier ones wrote.
        DataControllerResponse dcResponse = new DataControllerResponseImpl();
        String seqName = sconfig.getName();
        ProcessorRef[] pra = sconfig.getProcessorRefArray();
        String processorName = null;

        // executes each processors one by one
        for (int i = 0; i < pra.length; i++) {
            // Names are trimmed, so whitespace around a processor name in the config does not
            // affect lookup.
            processorName = pra[i].getName().trim();
            LOGGER.debug("Executing processor {}", processorName);

            // Check condition applied on sequence level.
            // If this is true, then process the request at processor level
            if (isProcessorConditionSatisfied(pra[i], controllerRequest)) {
                Processor processor = dataController.getProcessor(processorName);
                // A ControllerException stops the loop and propagates. The remaining processors do
                // not run, and the partly filled response is not returned.
                executeProcessor(controllerRequest, dcResponse, seqName, processorName, processor);
            } else {
                LOGGER.debug("Did not execute {} as condition did not met the criteria.", processorName);
            }
        }
        return dcResponse;
    }

    public void execute(DataControllerRequest controllerRequest, Context parentContext) {
        DataControllerResponse dcResponse = new DataControllerResponseImpl();
        String seqName = sconfig.getName();
        ProcessorRef[] pra = sconfig.getProcessorRefArray();
        // The recursion starts at index 0. Results go to the handler stored in parentContext
        // instead of being returned.
        executeAsync(seqName, pra, controllerRequest, dcResponse, 0, parentContext);
    }

    protected void executeAsync(String seqName, ProcessorRef[] processorRefArray,
            DataControllerRequest request, DataControllerResponse response, int index, Context parentContext) {

        // The handler is fetched first so that both the end-of-array success and a
        // MiddlewareException can be reported to it.
        AsyncHandler parentHandler = (AsyncHandler) parentContext.getHandler();
        Context context = new Context();

        // This is reached after the last processor; with three refs, for example, once index is 3.
        // An empty processor array reports success straight away.
        if (index >= processorRefArray.length) {
            parentHandler.onSuccess(request, response, parentContext);
            return;
        }

        String processorName = processorRefArray[index].getName().trim();
        LOGGER.debug("Executing processor {}", processorName);

        // These entries let SequenceImplAsyncHandler resume at index + 1 after an async processor
        // completes, because the local variables of this call are gone by then.
        context.put("seqName", seqName);
        context.put("processorName", processorName);
        context.put("index", index);
        context.put("processorRefArray", processorRefArray);
        context.put("sequenceImpl", this);
        context.put("parentContext", parentContext);
        context.put("handler", SEQ_ASYNC_HANDLER);

        if (!isProcessorConditionSatisfied(processorRefArray[index], request)) {
            LOGGER.debug("Did not execute {} as condition did not met the criteria.", processorName);
            // Skipping recurses to the next index on the same thread, adding one stack frame for
            // each skipped processor.
            executeAsync(seqName, processorRefArray, request, response, index + 1, parentContext);
            return;
        }

        try {
            Processor processor = dataController.getProcessor(processorName);
            // An AsyncProcessor is started and this call returns; the sequence continues only when
            // its callback reaches SEQ_ASYNC_HANDLER. Any other processor runs to completion here,
            // and the next index follows at once.
            if (processor instanceof AsyncProcessor) {
                executeProcessorAsync(request, response, seqName, processorName, (AsyncProcessor) processor, context);
            } else {
                executeProcessor(request, response, seqName, processorName, processor);
                executeAsync(seqName, processorRefArray, request, response, index + 1, parentContext);
            }
        } catch (MiddlewareException error) {
            parentHandler.onError(request, response, error, context);
        }
    }

    protected static boolean isProcessorConditionSatisfied(DataControllerConfigDocument.DataControllerConfig.SequenceConfiguration.ProcessorRef processorRef,
            DataControllerRequest controllerRequest) {
        String condition = processorRef.getCondition();

        // A missing or blank condition means the processor always runs, and no evaluation context
        // is built.
        if (StringUtils.isBlank(condition)) {
            return true;
        }

        VelocityContext evalContext = getEvalContext(controllerRequest);
        return evalCondition(condition, evalContext);
    }

    protected void executeProcessor(DataControllerRequest controllerRequest, DataControllerResponse dcResponse,
            String seqName, String processorName, Processor processor) throws ControllerException {
        try {
            checkMetadata(controllerRequest, seqName, processorName);

            LOGGER.debug("Executing processor {}", processorName);
            // execute the named processor
            processor.execute(controllerRequest, dcResponse);
        } catch (ProcessorException pe) {
            // Processor failures become ControllerException, keeping the opstatus, HTTP status and
            // cause. A ControllerException from the metadata check is not caught here and
            // propagates unchanged.
            throw new ControllerException(pe.getOpstatusCode(), pe.getHttpStatusCode(),
                    pe.getMessage(), pe);
        }
    }

    protected void executeProcessorAsync(DataControllerRequest controllerRequest, DataControllerResponse dcResponse,
            String seqName, String processorName, AsyncProcessor processor, Context parentContext) throws ControllerException {
        // The metadata check is the only step here that can throw before the processor starts. A
        // mismatch reaches the catch in executeAsync.
        checkMetadata(controllerRequest, seqName, processorName);

        LOGGER.debug("Executing processor {}", processorName);
        // A fresh context points back to the step context and names PROC_ASYNC_HANDLER, which
        // forwards the processor's outcome to the step's handler.
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("handler", PROC_ASYNC_HANDLER);
        processor.execute(controllerRequest, dcResponse, context);
    }

    protected void checkMetadata(DataControllerRequest controllerRequest, String seqName, String processorName) throws ControllerException {
        // The check runs only when the sequence enabled metadata checking. The thrown exception
        // carries the processor name as its argument.
        if (checkMetadata && !checkMetadata(controllerRequest, dataController.getProcessorConfiguration(processorName))) {
            throw new ControllerException(Opstatus.CONTROLLER_SEQUENCE_MISMATCH, new Object[] {processorName});
        }
    }

    protected static VelocityContext getEvalContext(DataControllerRequest controllerRequest) {
        VelocityContext evalContext = new VelocityContext();
        // Parameters are added first and attributes second, so an attribute with the same name as
        // a parameter replaces it in the evaluation context.
        Enumerations.forEach(controllerRequest.getParameterNames(), controllerRequest::getParameter, evalContext::put);
        Enumerations.forEach(controllerRequest.getAttributeNames(), controllerRequest::getAttribute, evalContext::put);
        return evalContext;
    }

    protected static boolean evalCondition(String condition, VelocityContext evalContext) {
        try {
            String template = COND_EVAL_TEMPLATE.replace("${cond}", condition);
            String strResult = TemplateUtils.evaluateTemplate(template, "sequenceCondition", evalContext);
            // The template emits the word true or false with spaces around it, so a substring test
            // reads the result without trimming.
            return strResult.contains("true");
        } catch (Exception ex) {
            // Any evaluation failure, such as a syntax error in the condition, is logged through
            // MaskUtils and counts as false. The processor is then skipped rather than the request
            // failing.
            MaskUtils.maskTrace(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Returns true if back-end Service configurations(Operation) used by
     * processors and middleware communication(Request, session, context)
     * configurations of sequence has the same configuration.Else returns false
     */
    private static boolean checkMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        // The checks short-circuit in order: request, then session, then context. The first
        // failing group ends the check, and only its error is logged.
        return checkRequestMetadata(request, pc)
                && checkSessionMetadata(request, pc)
                && checkContextMetadata(request, pc);
    }

    /**
     * Returns true if middleware request will have all the parameters needed by
     * the back-end service
     */
    private static boolean checkRequestMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        Param[] paramArray;
        RequestMetadata rm = pc.getRequestMetadata();
        if (rm != null) {
            paramArray = rm.getParamArray();
            for (Param param : paramArray) {
                String name = param.getName();
                String excludedValues = param.getExcludedValues();
                // Each configured param must exist in the request. A present but null value fails
                // only when the param's excluded values contain "null": excludedValues "null"
                // rejects it, while "blank" accepts it.
                if (!request.containsKeyInRequest(name)) {
                    LOGGER.error("Metadata Mismatch: {} doesn't exist in request", name);
                    return false;
                } else if (request.getParameter(name) == null && excludedValues.contains("null")) {
                    LOGGER.error("Metadata Mismatch: Value for {} in request is null", name);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if middleware session will have the attributes needed by the
     * back-end service
     */
    private static boolean checkSessionMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        SessionMetadata sm = pc.getSessionMetadata();
        SessionMetadata.Param[] paramArray;
        if (sm != null) {
            Session session = request.getSession();
            paramArray = sm.getParamArray();
            for (SessionMetadata.Param sparam : paramArray) {
                String name = sparam.getName();
                String excludedValues = sparam.getExcludedValues();
                // Same rule against the session: the key must exist, and a null attribute fails
                // only if its excluded values contain "null".
                if (!session.containsKey(name)) {
                    LOGGER.error("Metadata Mismatch: {} doesn't exists in session", name);
                    return false;
                } else if (session.getAttribute(name) == null && excludedValues.contains("null")) {
                    LOGGER.error("Metadata Mismatch: Value for {} in session is null", name);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if middleware context will have the attributes needed by the
     * back-end service
     */
    private static boolean checkContextMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        ContextMetadata cm;
        cm = pc.getContextMetadata();
        ContextMetadata.Param[] paramArray;
        if (cm != null) {
            paramArray = cm.getParamArray();
            for (ContextMetadata.Param cparam : paramArray) {
                String name = cparam.getName();
                String excludedValues = cparam.getExcludedValues();
                // Presence is checked in the request context, while the null test reads
                // request.getAttribute under the same name.
                if (!request.containsKeyInRequestContext(name)) {
                    LOGGER.error("Metadata mismatch: {} doesn't exists in request context", name);
                    return false;
                } else if (request.getAttribute(name) == null && excludedValues.contains("null")) {
                    LOGGER.error("Metadata mismatch: Value for {} in context is null", name);
                    return false;
                }
            }
        }
        return true;
    }
}
