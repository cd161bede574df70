package com.wellato.mobilefabric.logger;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.appender.db.AbstractDatabaseAppender;
import org.apache.logging.log4j.core.appender.db.jdbc.ColumnConfig;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

/**
 * Appender that writes log events into a database table (see {@link MfJdbcDatabaseManager}). In a log4j2
 * configuration: {@code <MfJdbc name="..." jndiName="..." tableName="..."><Column name="..." pattern="..."/>
 * </MfJdbc>} (with this package in the configuration's "packages" attribute).
 */
@Plugin(name = "MfJdbc", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public final class MfJdbcAppender extends AbstractDatabaseAppender<MfJdbcDatabaseManager> {

    private MfJdbcAppender(final String name, final Filter filter, final boolean ignoreExceptions,
            final MfJdbcDatabaseManager manager) {
        super(name, filter, ignoreExceptions, manager);
    }

    /** Creates the appender; null when the name or JNDI name is missing or the table is invalid. */
    @PluginFactory
    public static MfJdbcAppender createAppender(
            @PluginAttribute("name") final String name,
            @PluginAttribute("jndiName") final String jndiName,
            @PluginAttribute("tableName") final String tableName,
            @PluginAttribute(value = "bufferSize", defaultInt = 0) final int bufferSize,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) final boolean ignoreExceptions,
            @PluginElement("Columns") final ColumnConfig[] columns,
            @PluginElement("Filter") final Filter filter) {
        if (name == null || jndiName == null) {
            LOGGER.error("MfJdbc appender needs a name and a jndiName");
            return null;
        }
        try {
            final MfJdbcDatabaseManager manager = MfJdbcDatabaseManager.getManager("MfJdbc:" + name + ":" + tableName,
                    bufferSize, jndiName, tableName, columns);
            return new MfJdbcAppender(name, filter, ignoreExceptions, manager);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Cannot create MfJdbc appender {}: {}", name, e.getMessage());
            return null;
        }
    }
}
