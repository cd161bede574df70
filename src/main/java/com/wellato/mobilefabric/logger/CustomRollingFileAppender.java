/*
 * The plugin factory turns configuration attributes into a RollingFileManager, filling in a size
 * policy, numbered rollover strategy and plain layout where the configuration gives none. The
 * manager owns the file, policy and strategy. The appender adds only a rollover check before each
 * write, and it reads the file pattern back from the manager.
 */
package com.wellato.mobilefabric.logger;

import java.io.Serializable;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Rolling file appender of the server log: writes to a file and rolls it over by size (default 10 MB, keeping
 * 10 numbered files {@code <file>.1} ... {@code <file>.10}) unless the configuration gives its own policy and
 * strategy. In a log4j2 configuration: {@code <CustomRollingFile name="..." fileName="..." filePattern="..."/>}
 * (with this package in the configuration's "packages" attribute).
 */
@Plugin(name = "CustomRollingFile", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE,
        printObject = true)
public final class CustomRollingFileAppender extends AbstractOutputStreamAppender<RollingFileManager> {

    /**
     * In log4j's size syntax; the default policy rolls the file over once it grows past this.
     */
    private static final String DEFAULT_MAX_FILE_SIZE = "10MB";
    /**
     * Highest index kept; with minimum "1" the numbered files run from .1 to .10.
     */
    private static final String DEFAULT_MAX_FILE_COUNT = "10";
    /**
     * Bytes of the write buffer, used only when the configuration gives no bufferSize attribute.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private CustomRollingFileAppender(final String name, final Layout<? extends Serializable> layout,
            final Filter filter, final boolean ignoreExceptions, final boolean immediateFlush,
            final RollingFileManager manager) {
        super(name, layout, filter, ignoreExceptions, immediateFlush, manager);
    }

    /** Creates the appender; null when the name, file name or file manager is missing. */
    @PluginFactory
    public static CustomRollingFileAppender createAppender(
            @PluginAttribute("name") final String name,
            @PluginAttribute("fileName") final String fileName,
            @PluginAttribute("filePattern") final String filePattern,
            @PluginAttribute(value = "append", defaultBoolean = true) final boolean append,
            @PluginAttribute(value = "bufferedIO", defaultBoolean = true) final boolean bufferedIO,
            @PluginAttribute(value = "bufferSize", defaultInt = DEFAULT_BUFFER_SIZE) final int bufferSize,
            @PluginAttribute(value = "immediateFlush", defaultBoolean = true) final boolean immediateFlush,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) final boolean ignoreExceptions,
            @PluginElement("Policy") final TriggeringPolicy policy,
            @PluginElement("Strategy") final RolloverStrategy strategy,
            @PluginElement("Layout") final Layout<? extends Serializable> layout,
            @PluginElement("Filter") final Filter filter,
            @PluginConfiguration final Configuration configuration) {
        // LOGGER is log4j's internal status logger inherited from the library base classes, so
        // these messages go to status output, not to this appender; returning null means no
        // appender is built.
        if (name == null) {
            LOGGER.error("No name given for CustomRollingFileAppender");
            return null;
        }
        if (fileName == null) {
            LOGGER.error("No file name given for CustomRollingFileAppender {}", name);
            return null;
        }
        // %i is the rollover index, so with no filePattern "server.log" rolls to "server.log.1",
        // "server.log.2" and so on.
        final String pattern = filePattern != null ? filePattern : fileName + ".%i";
        final TriggeringPolicy triggeringPolicy = policy != null ? policy
                : SizeBasedTriggeringPolicy.createPolicy(DEFAULT_MAX_FILE_SIZE);
        // With fileIndex "max" a higher index is the newer file; once all ten exist, the oldest is
        // dropped and the rest shift down. No compression level or custom actions are given.
        final RolloverStrategy rolloverStrategy = strategy != null ? strategy
                : DefaultRolloverStrategy.createStrategy(DEFAULT_MAX_FILE_COUNT, "1", "max", null, null, true,
                        configuration);
        // PatternLayout's default writes only the message and a line break.
        final Layout<? extends Serializable> usedLayout = layout != null ? layout
                : PatternLayout.createDefaultLayout(configuration);
        // Passes no advertise URI, createOnDemand false so the file is opened now, and no file
        // permissions, owner or group; managers are looked up by file name, so appenders on one
        // file share a manager.
        final RollingFileManager manager = RollingFileManager.getFileManager(fileName, pattern, append, bufferedIO,
                triggeringPolicy, rolloverStrategy, null, usedLayout, bufferSize, immediateFlush, false, null, null,
                null, configuration);
        // Null when the manager could not be made, for example when the file cannot be opened.
        if (manager == null) {
            return null;
        }
        // Must run before the first append: it starts the triggering policy on this manager, which
        // checkRollover relies on.
        manager.initialize();
        return new CustomRollingFileAppender(name, usedLayout, filter, ignoreExceptions, immediateFlush, manager);
    }

    /** Rolls the file over when the policy says so, then writes the event. */
    @Override
    public void append(final LogEvent event) {
        // Checked first so an event that finds the file over its limit lands in the fresh file,
        // not the full one.
        getManager().checkRollover(event);
        super.append(event);
    }

    /** The pattern of the rolled-over file names. */
    public String getFilePattern() {
        // Read back from the manager, so it is the filePattern attribute or the fileName + ".%i"
        // default.
        return getManager().getPatternProcessor().getPattern();
    }
}
