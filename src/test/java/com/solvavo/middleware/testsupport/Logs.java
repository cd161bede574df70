package com.solvavo.middleware.testsupport;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/** What a class writes to its log4j2 logger while a test's call runs. */
public final class Logs {

    /** A test's call, which may throw. */
    public interface Call {
        void run() throws Exception;
    }

    private Logs() {
    }

    /** The messages that the logger of the given class writes at the given level and above while the call runs. */
    public static List<String> of(Class<?> loggingClass, Level level, Call call) throws Exception {
        List<String> logged = new ArrayList<>();
        AbstractAppender appender = new AbstractAppender("test-log", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = (Logger) LogManager.getContext(loggingClass.getClassLoader(), false)
                .getLogger(loggingClass.getName());
        Level before = logger.getLevel();
        logger.addAppender(appender);
        logger.setLevel(level);
        try {
            call.run();
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(before);
        }
        return logged;
    }
}
