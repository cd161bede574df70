package com.solvavo.middleware.objservices.runtime;

import java.util.Map;

/**
 * The "delta_context" of a download (sync) request and response: the object whose records are
 * still being sent ("curobj", null when all are done) and the delta context of each object by
 * object id ("objs"). The field names are the JSON names.
 */
public class ResponseDeltaContextDTO {

    private String curobj;
    private Map<String, ObjectDeltaContextDTO> objs;

    public String getCurobj() {
        return curobj;
    }

    public void setCurobj(String curobj) {
        this.curobj = curobj;
    }

    public Map<String, ObjectDeltaContextDTO> getObjs() {
        return objs;
    }

    public void setObjs(Map<String, ObjectDeltaContextDTO> objs) {
        this.objs = objs;
    }
}
