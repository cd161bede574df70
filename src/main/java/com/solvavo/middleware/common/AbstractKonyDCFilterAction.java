package com.solvavo.middleware.common;

/**
 * Common base of the DC filter actions; the subclasses supply the three steps.
 */
public abstract class AbstractKonyDCFilterAction implements IKonyDCFilterAction {
}
