package com.wellato.component.audit;

import com.solvavo.middleware.exceptions.MiddlewareException;
import com.wellato.mapper.model.Node;

/**
 * Writes audit records.
 */
public interface Auditor {

    /** Writes the audit record held by the node. */
    void log(Node auditNode) throws MiddlewareException;
}
