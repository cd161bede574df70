package com.wellato.mobilefabric.diagnosis;

/**
 * Gives the diagnosis engine of an execution strategy.
 */
public final class DiagEngineFactory {

    private DiagEngineFactory() {
    }

    /**
     * A new engine that runs the features of the supplier with the given strategy.
     *
     * @throws IllegalArgumentException when the strategy or the supplier is missing
     */
    public static IDiagEngine getEngine(final DiagExecutionStrategy strategy, final IDiagFunctionSupplier supplier) {
        if (strategy == null || supplier == null) {
            throw new IllegalArgumentException("A diagnosis engine needs a strategy and a function supplier");
        }
        switch (strategy) {
        case BASIC:
        default:
            return new BasicDiagEngine(supplier);
        }
    }
}
