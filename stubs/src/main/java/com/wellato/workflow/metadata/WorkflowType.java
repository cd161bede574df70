/*
 * Stand-in: a small replacement for the outside workflow engine library (no registry serves it). The engine
 * itself is not rebuilt: this plain stand-in has the members the project calls, keeps in memory the
 * instances it is given and hands them back.
 * What starts a workflow: an event, an object service record change, or an API call.
 */
package com.wellato.workflow.metadata;

public enum WorkflowType {
    EVENT, OBJECT, API
}
