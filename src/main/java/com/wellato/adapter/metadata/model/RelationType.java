package com.wellato.adapter.metadata.model;

/**
 * Cardinality of a relationship between two entities.
 */
public enum RelationType {

    ONE_TO_ONE("OneToOne"),
    ONE_TO_MANY("OneToMany"),
    MANY_TO_ONE("ManyToOne"),
    MANY_TO_MANY("ManyToMany");

    private final String consoleType;

    RelationType(String consoleType) {
        this.consoleType = consoleType;
    }

    /** The name the service definition (console) uses for this type, e.g. "OneToMany". */
    public String getConsoleType() {
        return consoleType;
    }

    /**
     * The type for a console type name, matched ignoring case and "_" (so "OneToMany", "ONE_TO_MANY"
     * and "onetomany" all match); null when it matches none.
     */
    public static RelationType getByConsoleType(String consoleType) {
        if (consoleType == null) {
            return null;
        }
        String wanted = consoleType.replace("_", "").trim();
        for (RelationType type : values()) {
            if (type.consoleType.equalsIgnoreCase(wanted)) {
                return type;
            }
        }
        return null;
    }
}
