/*
 * Stand-in: a small working replacement for the Siebel Java data bean library (no registry serves it).
 * A business object gives access to the business components of its object manager.
 */
package com.siebel.data;

public class SiebelBusObject {

    private final SiebelObjectManager manager;
    private final String name;
    private boolean released;

    SiebelBusObject(final SiebelObjectManager manager, final String name) {
        this.manager = manager;
        this.name = name;
    }

    /** A business component over the records the object manager holds for that component name. */
    public SiebelBusComp getBusComp(final String busCompName) throws SiebelException {
        if (released) {
            throw new SiebelException(SiebelObjectManager.RELEASED, "Business object " + name + " was released");
        }
        return new SiebelBusComp(manager, busCompName, manager.rowsOf(busCompName));
    }

    public void release() {
        released = true;
    }
}
