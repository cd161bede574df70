/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * With no Siebel server, the only business service this stand-in can run is the standard
 * "Workflow Utilities" service with its "Echo" method, which returns its input unchanged.
 */
package com.siebel.data;

public class SiebelService {

    static final String WORKFLOW_UTILITIES = "Workflow Utilities";
    static final String ECHO = "Echo";

    private final String name;
    private boolean released;

    SiebelService(final String name) {
        this.name = name;
    }

    static boolean isAvailable(final String serviceName) {
        return WORKFLOW_UTILITIES.equals(serviceName);
    }

    /** Runs the method with the input set; the results are written into the output set. */
    public boolean invokeMethod(final String methodName, final SiebelPropertySet input, final SiebelPropertySet output)
            throws SiebelException {
        if (released) {
            throw new SiebelException(SiebelObjectManager.RELEASED, "Business service " + name + " was released");
        }
        if (ECHO.equals(methodName)) {
            output.copyFrom(input);
            return true;
        }
        throw new SiebelException(SiebelObjectManager.NO_SUCH_SERVICE,
                "Method '" + methodName + "' is not available on business service '" + name + "'");
    }

    public void release() {
        released = true;
    }
}
