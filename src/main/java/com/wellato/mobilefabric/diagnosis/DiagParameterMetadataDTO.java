package com.wellato.mobilefabric.diagnosis;

import java.util.Map;

/**
 * Context of a probed parameter (for example the host it was probed on).
 */
public class DiagParameterMetadataDTO {

    private Map<String, String> paramMetadata;

    public void setParamMetadata(final Map<String, String> paramMetadata) {
        this.paramMetadata = paramMetadata;
    }
}
