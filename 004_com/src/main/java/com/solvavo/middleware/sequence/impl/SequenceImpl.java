package com.solvavo.middleware.sequence.impl;

import com.wellato.adapter.model.Context;
import com.wellato.mobilefabric.temenos.Logger;
import com.wellato.mobilefabric.temenos.Tracer;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration;
import com.solvavo.middleware.config.DataControllerConfigDocument.DataControllerConfig.ProcessorConfiguration.RequestMetadata.Param;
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
import com.temenos.tracer.TemnSpan;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;

public class SequenceImpl implements Sequence, AsyncSequence {
    private static final Logger LOGGER = Logger.getLogger(SequenceImpl.class);
    private static final String COND_EVAL_TEMPLATE = "#if(${cond}) true #else false #end";
    private static final SequenceImplAsyncHandler SEQ_ASYNC_HANDLER = new SequenceImplAsyncHandler();
    private static final ProcessorAsyncHandler PROC_ASYNC_HANDLER = new ProcessorAsyncHandler();

    private SequenceConfiguration sconfig;
    private boolean initialized;
    private DataController dataController;
    private boolean checkMetadata;

    @Override
    public void initConfig(SequenceConfiguration sc, DataController dc) {
        // Only the first call takes effect; later calls keep the first configuration and
        // controller.
        if (!initialized) {
            this.dataController = dc;
            this.sconfig = sc;

            // Metadata checks are enabled only when the configured value is exactly "true".
            this.checkMetadata = "true".equals(this.sconfig.getCheckMetadata());
            this.initialized = true;
        }
    }

    @Override
    public DataControllerResponse execute(DataControllerRequest controllerRequest)
            throws ControllerException {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "execute");

        DataControllerResponse dcResponse = new DataControllerResponseImpl();

        String seqName = this.sconfig.getName();

        ProcessorRef[] pra = this.sconfig.getProcessorRefArray();

        String processorName = null;

        // Processors run in configuration order, all sharing one response, so later processors see
        // what earlier ones wrote. A processor exception stops the loop and propagates out of this
        // method.
        for (int i = 0; i < pra.length; i++) {
            processorName = pra[i].getName().trim();

            LOGGER.D().debugLog(Logger.T, "Executing processor {}", processorName);

            if (isProcessorConditionSatisfied(pra[i], controllerRequest)) {
                Processor processor = dataController.getProcessor(processorName);
                executeProcessor(controllerRequest, dcResponse, seqName, processorName, processor);
            } else {
                LOGGER.D().debugLog(Logger.T, "Did not execute {} as condition did not met the criteria.", processorName);
            }
        }

        Tracer.stopSpan(span);
        return dcResponse;
    }

    /**
     * @see AsyncSequence#execute(DataControllerRequest, Context)
     */
    @Override
    public void execute(DataControllerRequest controllerRequest, Context parentContext) {
        DataControllerResponse dcResponse = new DataControllerResponseImpl();
        String seqName = this.sconfig.getName();
        ProcessorRef[] pra = this.sconfig.getProcessorRefArray();
        executeAsync(seqName, pra, controllerRequest, dcResponse, 0, parentContext);
    }

    /**
     * @param seqName          sequence name
     * @param processorRefArray Processor reference array
     * @param request          Request
     * @param response         Response
     * @param index            index to indicate current processor in the array to execute
     * @param parentContext    Context of the parent handler
     */
    protected void executeAsync(final String seqName, final ProcessorRef[] processorRefArray,
            final DataControllerRequest request, final DataControllerResponse response,
            final int index, final Context parentContext) {
        // The parent handler is taken before the bounds check because it is also what gets called
        // once every processor has finished.
        final AsyncHandler parentHandler = (AsyncHandler) parentContext.getHandler();
        final Context context = new Context();
        // Past the last index, the whole chain is done; the shared response goes to the parent
        // handler.
        if (index >= processorRefArray.length) {
            parentHandler.onSuccess(request, response, parentContext);
            return;
        }

        String processorName = processorRefArray[index].getName().trim();
        LOGGER.D().debugLog(Logger.T, "Executing processor {}", processorName);

        // This context carries everything needed to continue the chain at index + 1 after an async
        // processor completes through the sequence's handler.
        context.put("seqName", seqName);
        context.put("processorName", processorName);
        context.put("index", index);
        context.put("processorRefArray", processorRefArray);
        context.put("sequenceImpl", this);
        context.put("parentContext", parentContext);
        context.put("handler", SEQ_ASYNC_HANDLER);

        if (!isProcessorConditionSatisfied(processorRefArray[index], request)) {
            LOGGER.D().debugLog(Logger.T, "Did not execute {} as condition did not met the criteria.", processorName);
            // A skipped processor moves straight on to the next index; each step is a recursive
            // call, so a long chain of skipped or synchronous processors deepens the stack by one
            // frame per processor.
            executeAsync(seqName, processorRefArray, request, response, index + 1, parentContext);
        } else {
            try {
                Processor processor = dataController.getProcessor(processorName);
                // Async processors continue the chain through their callback; synchronous ones
                // finish here and the next index runs directly.
                if (processor instanceof AsyncProcessor) {
                    executeProcessorAsync(request, response, seqName, processorName, (AsyncProcessor) processor,
                            context);
                } else {
                    executeProcessor(request, response, seqName, processorName, processor);
                    executeAsync(seqName, processorRefArray, request, response, index + 1, parentContext);
                }
            } catch (MiddlewareException me) {
                // Any error ends the chain; later processors are not run and the parent handler
                // receives the error.
                parentHandler.onError(request, response, me, parentContext);
            }
        }
    }

    /**
     * Checks the Condition configured at the processor if satisfied
     *
     * @param processorRef      Processor reference
     * @param controllerRequest Datacontroller Request
     * @return True if there is no condition configured at the processor, or the
     * condition is evaluated to be true. False, otherwise.
     */
    protected static boolean isProcessorConditionSatisfied(ProcessorRef processorRef,
            DataControllerRequest controllerRequest) {
        String condition = processorRef.getCondition();
        // A blank or missing condition means the processor always runs.
        if (StringUtils.isBlank(condition)) {
            return true;
        }

        VelocityContext evalContext = getEvalContext(controllerRequest);
        return evalCondition(condition, evalContext);
    }

    /**
     * @param controllerRequest DataController Request
     * @param dcResponse        DataControllerResponse
     * @param seqName           Sequence Name
     * @param processorName     Processor Name
     * @param processor         Processor
     * @throws ControllerException ControllerException
     */
    protected void executeProcessor(DataControllerRequest controllerRequest, DataControllerResponse dcResponse,
            String seqName, String processorName, Processor processor)
            throws ControllerException {
        Optional<TemnSpan> span = Tracer.createSpan(getClass(), "executeProcessor");
        try {
            checkMetadata(controllerRequest, seqName, processorName);

            LOGGER.D().debugLog(Logger.T, "Executing processor {}", processorName);

            processor.execute(controllerRequest, dcResponse);
        } catch (ProcessorException pe) {
            // Carries the processor's opstatus and HTTP status into the controller exception so
            // callers see the original codes.
            throw new ControllerException(pe.getOpstatusCode(), pe.getHttpStatusCode(), pe.getMessage(), pe);
        } finally {
            // The span is stopped on success and on failure alike.
            Tracer.stopSpan(span);
        }
    }

    /**
     * @param controllerRequest DataController Request
     * @param dcResponse        DataControllerResponse
     * @param seqName           Sequence Name
     * @param processorName     Processor Name
     * @param processor         AsyncProcessor
     * @param parentContext     Context of the parent handler
     * @throws ControllerException ControllerException
     */
    protected void executeProcessorAsync(DataControllerRequest controllerRequest, DataControllerResponse dcResponse,
            String seqName, String processorName, AsyncProcessor processor, Context parentContext)
            throws ControllerException {

        checkMetadata(controllerRequest, seqName, processorName);

        LOGGER.D().debugLog(Logger.T, "Executing processor {}", processorName);

        // The processor gets a fresh context whose parent is the sequence context, so its callback
        // can resume the chain.
        Context context = new Context();
        context.put("parentContext", parentContext);
        context.put("handler", PROC_ASYNC_HANDLER);
        processor.execute(controllerRequest, dcResponse, context);
    }

    /**
     * Check Metadata if Checkmetadata is configured at the sequence
     *
     * @param controllerRequest DataController Request
     * @param seqName           Sequence Name
     * @param processorName     Processor Name
     * @throws ControllerException ControllerException
     */
    protected void checkMetadata(DataControllerRequest controllerRequest, String seqName, String processorName)
            throws ControllerException {

        // Runs only when metadata checking is enabled for the sequence; a failed check stops this
        // processor with a sequence mismatch opstatus naming it.
        if (this.checkMetadata && !checkMetadata(controllerRequest,
                this.dataController.getProcessorConfiguration(processorName))) {
            throw new ControllerException(Opstatus.CONTROLLER_SEQUENCE_MISMATCH, new Object[] { processorName });
        }
    }

    /**
     * Returns a velocity context populated with datacontroller request
     *
     * @param controllerRequest DataController Request
     * @return VelocityContext
     */
    protected static VelocityContext getEvalContext(DataControllerRequest controllerRequest) {
        VelocityContext evalContext = new VelocityContext();
        // Parameters go in first, then attributes; an attribute with the same name as a parameter
        // replaces it in the context.
        Enumerations.forEach(controllerRequest.getParameterNames(), controllerRequest::getParameter,
                evalContext::put);
        Enumerations.forEach(controllerRequest.getAttributeNames(), controllerRequest::getAttribute,
                evalContext::put);

        return evalContext;
    }

    /**
     * Evaluates the condition using velocity tool.
     *
     * @param condition   Condition to be evaluated
     * @param evalContext Velocity context containing key-value props
     * @return true, if condition is true. Otherwise, false.
     */
    protected static boolean evalCondition(String condition, VelocityContext evalContext) {
        try {
            // The condition text is placed inside a Velocity if-block; for example, a condition
            // "$a == 1" becomes "#if($a == 1) true #else false #end".
            String template = COND_EVAL_TEMPLATE.replace("${cond}",
                    condition);
            String strResult = TemplateUtils.evaluateTemplate(template, "sequenceCondition", evalContext);

            // The rendered output holds " true " or " false " around the chosen branch, so a
            // substring test is enough.
            return strResult.contains("true");
        } catch (Exception ex) {
            MaskUtils.maskTrace(ex.getMessage(), ex);
        }
        return false;
    }

    /**
     * Does metadata checks for the configured parms at request, session and context. Returns False if the parms
     * doesn't exist or part of the excluded value.
     *
     * @param request DataController Request
     * @param pc      Processor Configuration
     * @return true, if request configured parms are not part of the excluded values and present from request, session
     * and context. Otherwise, false.
     */
    private static boolean checkMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        // All three sources must pass; checking stops at the first one that fails.
        return checkRequestMetadata(request, pc) && checkSessionMetadata(request, pc)
                && checkContextMetadata(request, pc);
    }

    /**
     * @param request DataController Request
     * @param pc      Processor Configuration
     * @return true or false Based on evaluation of request metadata at the processor
     */
    private static boolean checkRequestMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        ProcessorConfiguration.RequestMetadata rm = pc.getRequestMetadata();

        if (rm != null) {
            Param[] params = rm.getParamArray();
            for (Param param : params) {
                String name = param.getName();
                String excludedValues = param.getExcludedValues();

                // A name missing from the request fails regardless of its excluded values.
                if (!request.containsKeyInRequest(name)) {
                    LOGGER.E().errorLog(Logger.T, "Metadata Mismatch: {} doesn't exist in request", name);
                    return false;
                }

                // A null value fails only when the excluded values list includes "null"; other
                // excluded values are not checked here, and without a list a null value is allowed.
                if (request.getParameter(name) == null && StringUtils.contains(excludedValues, "null")) {
                    LOGGER.E().errorLog(Logger.T, "Metadata Mismatch: Value for {} in request is null", name);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param request DataController Request
     * @param pc      Processor Configuration
     * @return true or false Based on evaluation of session metadata at the processor
     */
    private static boolean checkSessionMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        ProcessorConfiguration.SessionMetadata sm = pc.getSessionMetadata();
        if (sm != null) {
            Session session = request.getSession();
            ProcessorConfiguration.SessionMetadata.Param[] sparams = sm.getParamArray();
            for (ProcessorConfiguration.SessionMetadata.Param sparam : sparams) {
                String name = sparam.getName();
                String excludedValues = sparam.getExcludedValues();

                // The same presence and null rules as the request check, applied to the session.
                if (!session.containsKey(name)) {
                    LOGGER.E().errorLog(Logger.T, "Metadata Mismatch: {} doesn't exists in session", name);
                    return false;
                }

                if (session.getAttribute(name) == null && excludedValues.contains("null")) {
                    LOGGER.E().errorLog(Logger.T, "Metadata Mismatch: Value for {} in session is null", name);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param request DataController Request
     * @param pc      Processor Configuration
     * @return true or false Based on evaluation of context metadata at the processor
     */
    private static boolean checkContextMetadata(DataControllerRequest request, ProcessorConfiguration pc) {
        ProcessorConfiguration.ContextMetadata cm = pc.getContextMetadata();

        if (cm != null) {
            ProcessorConfiguration.ContextMetadata.Param[] cparams = cm.getParamArray();
            for (ProcessorConfiguration.ContextMetadata.Param cparam : cparams) {
                String name = cparam.getName();
                String excludedValues = cparam.getExcludedValues();

                // Presence is checked in the request context, but the null test reads the request
                // attribute of the same name.
                if (!request.containsKeyInRequestContext(name)) {
                    LOGGER.E().errorLog(Logger.T, "Metadata mismatch: {} doesn't exists in request context", name);
                    return false;
                }

                if (request.getAttribute(name) == null && excludedValues.contains("null")) {
                    LOGGER.E().errorLog(Logger.T, "Metadata mismatch: Value for {} in context is null", name);
                    return false;
                }
            }
        }
        return true;
    }
}
