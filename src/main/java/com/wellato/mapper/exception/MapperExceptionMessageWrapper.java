package com.wellato.mapper.exception;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns a script or mapper failure into a message safe to send to a client: the message of the
 * deepest cause, without the engine's Java class names and stack details.
 */
public final class MapperExceptionMessageWrapper {

    private MapperExceptionMessageWrapper() {
    }

    public static String getMaskedMessageForException(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = StringUtils.defaultIfBlank(root.getMessage(), throwable.getMessage());
        if (StringUtils.isBlank(message)) {
            return root.getClass().getSimpleName();
        }
        // Drop "package.ClassName: " prefixes that script engines put in front of the text.
        message = message.replaceAll("(?:[a-zA-Z_$][\\w$]*\\.)+[A-Z][\\w$]*(?:Exception|Error): ?", "");
        // Keep only the first line; engines append stack lines and source excerpts below it.
        int newLine = message.indexOf('\n');
        if (newLine >= 0) {
            message = message.substring(0, newLine);
        }
        return message.trim();
    }
}
