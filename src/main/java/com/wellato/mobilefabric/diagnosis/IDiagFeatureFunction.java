package com.wellato.mobilefabric.diagnosis;

/**
 * Diagnoses one feature at the depth of its input.
 */
@FunctionalInterface
public interface IDiagFeatureFunction {

    DiagFeatureOutputDTO execute(DiagFeatureInputDTO input) throws DiagException;
}
