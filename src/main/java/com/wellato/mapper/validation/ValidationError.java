/*
 * Holds one schema problem as fixed severity text, message and position, and prints it as one line
 * of a combined report.
 */
package com.wellato.mapper.validation;

/**
 * One problem found while reading a service definition against its schema.
 */
public class ValidationError {

    private final String severity;
    private final String message;
    private final int line;
    private final int column;

    public ValidationError(String severity, String message, int line, int column) {
        this.severity = severity;
        this.message = message;
        this.line = line;
        this.column = column;
    }

    public String getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * One message line, for example "\n Error : ... (line 12, column 5). ".
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("\n ").append(severity).append(" : ").append(message);
        if (line > 0) {
            text.append(" (line ").append(line).append(", column ").append(column).append(')');
        }
        return text.append(". ").toString();
    }
}
