package com.solvavo.middleware.api.processor.impl;

import com.solvavo.middleware.api.processor.FabricRequestChain;
import com.solvavo.middleware.api.processor.manager.FabricRequestManager;
import com.solvavo.middleware.api.processor.manager.FabricResponseManager;
import com.solvavo.middleware.common.objectservice.ObjectServicePreProcessor;

import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the request pre-processors in order. Each one gets this chain and calls
 * {@link #execute()} to pass the request on; after the last one the wrapped chain (the service and
 * its post-processors) runs. A pre-processor that does not call the chain stops the request.
 */
public class FabricPreprocessorsChain implements FabricRequestChain {

    private static final Logger LOGGER = LogManager.getLogger(FabricPreprocessorsChain.class);

    private final FabricRequestManager fabricRequestManager;
    private final FabricResponseManager fabricResponseManager;
    private final FabricRequestChain nextChain;
    private final Queue<ObjectServicePreProcessor> preProcessors;
    private String failedPreProcessorClass = "";

    public FabricPreprocessorsChain(FabricRequestManager fabricRequestManager,
            FabricResponseManager fabricResponseManager, FabricRequestChain nextChain,
            Queue<ObjectServicePreProcessor> preProcessors) {
        this.fabricRequestManager = fabricRequestManager;
        this.fabricResponseManager = fabricResponseManager;
        this.nextChain = nextChain;
        this.preProcessors = preProcessors;
    }

    @Override
    public void execute() {
        ObjectServicePreProcessor preProcessor = preProcessors != null ? preProcessors.poll() : null;
        if (preProcessor == null) {
            LOGGER.debug("All pre processors done, executing the request chain.");
            if (nextChain != null) {
                nextChain.execute();
            }
            return;
        }
        String processorClass = preProcessor.getClass().getName();
        LOGGER.debug("Executing pre processor {}", processorClass);
        try {
            preProcessor.execute(fabricRequestManager, fabricResponseManager, this);
        } catch (RuntimeException e) {
            markFailed(processorClass);
            throw e;
        } catch (Exception e) {
            markFailed(processorClass);
            throw new PreProcessorFailedException("Pre processor " + processorClass + " failed", e);
        }
    }

    /**
     * @return the class name of the pre-processor that failed, or "" when none failed
     */
    public String getFailedPreProcessorClass() {
        return failedPreProcessorClass;
    }

    private void markFailed(String processorClass) {
        // the innermost failure is the one to report, outer processors only pass it on
        if (failedPreProcessorClass.isEmpty()) {
            failedPreProcessorClass = processorClass;
        }
    }

    /**
     * Carries a checked exception of a pre-processor through {@link FabricRequestChain#execute()}.
     */
    static final class PreProcessorFailedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        PreProcessorFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
