package com.wellato.mobilefabric.diagnosis;

import java.util.ArrayList;
import java.util.List;

/**
 * A diagnosis request, as read from its JSON: {@code {"corrId": "...", "modules": [ {...}, ... ]}}.
 */
public class DiagInputDTO {

    private String corrId;
    private List<DiagModuleInputDTO> modules;

    String getCorrId() {
        return corrId;
    }

    List<DiagModuleInputDTO> getModules() {
        return modules == null ? new ArrayList<DiagModuleInputDTO>() : modules;
    }
}
