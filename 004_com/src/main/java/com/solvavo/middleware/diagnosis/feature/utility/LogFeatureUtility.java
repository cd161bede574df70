/*
 * Builds text reports of the Log4j 2 setup for diagnosis: the root logger's level, the
 * configuration source URI, and per-logger summaries of level and appenders. Every getter reads
 * one shared Configuration, captured when the class is initialised, and builds its report through
 * the private getLoggerInfo. The getters return a DiagnosisException object instead of throwing,
 * so callers must check the result type. Names passed to addLoggersForDiagnosis are the only ones
 * getCustomLoggerLevels reports.
 */
package com.solvavo.middleware.diagnosis.feature.utility;

import com.wellato.mobilefabric.logger.CustomRollingFileAppender;
import com.wellato.mobilefabric.logger.MfJdbcAppender;
import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisException;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;

import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public final class LogFeatureUtility {
	private static final Logger LOGGER = DiagnosisLogger.getInstance();

	/**
	 * Fetched once during static initialisation from the current LoggerContext and used by every
	 * getter afterwards.
	 */
	private static Configuration config = ((LoggerContext)LogManager.getContext(false)).getConfiguration();
	private static String[] customLoggers;
	
	public static void addLoggersForDiagnosis(String[] loggers) {
		// Stores the caller's array itself, so later changes to its elements show up in the next
		// report.
		customLoggers = loggers;
	}

	public static Object getRootLoggerLevel() {
		try {
			return config.getRootLogger().getLevel().toString();
		}catch(Exception e) {

			LOGGER.E().errorLog(Logger.T, "Error getting root logger level", e);
			// Any failure, including a null level or missing root config, becomes a returned
			// exception object whose message is the cause text followed by this fixed suffix.
			return new DiagnosisException(e.getLocalizedMessage() + "Error getting root logger level");
		}

	}

	public static Object getRootLoggerAppenders() {
		try {
			// In Log4j 2 the empty name selects the root logger config.
			return getLoggerInfo("");
		}catch(Exception e) {

			LOGGER.E().errorLog(Logger.T, "Error getting root logger info", e);
			return new DiagnosisException(e.getLocalizedMessage() + "Error getting root logger info");
		}
	}


	public static Object getConfigPath() {

		try {
			return config.getConfigurationSource().getURI().toString();
		}catch(Exception e) {

			LOGGER.E().errorLog(Logger.T, "Error getting configuration URI", e);
			return new DiagnosisException(e.getLocalizedMessage() + "Error getting configuration URI");
		}


	}


	public static Object getCustomLoggerLevels() {
		try {

			Map<String,String> loggersInfo= new HashMap<String, String>();

			if(Objects.isNull(customLoggers)) {
				// With nothing registered the result is the empty map text "{}".
				return  loggersInfo.toString();
			}

			String loggerInfo;

			for (String logger : customLoggers) {

				loggerInfo = getLoggerInfo(logger);

				// Duplicate names collapse into one key, and HashMap gives no fixed order for the
				// printed entries.
				loggersInfo.put(logger , (loggerInfo != null) ? loggerInfo : "No such Logger found");

			}

			return loggersInfo.toString();
		}catch(Exception e) {

			LOGGER.E().errorLog(Logger.T, "Error getting custom logger info", e);
			return new DiagnosisException(e.getLocalizedMessage() + "Error getting custom logger info");
		}



	}

	private static String getLoggerInfo(String logger) {

		// Log4j 2 returns the nearest configured ancestor for an unconfigured name, so such a name
		// reports its parent's level and appenders.
		LoggerConfig loggerConfig = config.getLoggerConfig(logger);

		if(Objects.nonNull(loggerConfig)) {

			String level = loggerConfig.getLevel().toString();

			StringBuilder loggerInfo = new StringBuilder();

			loggerInfo.append(" Appenders Details [ ");


			Map<String, Appender> appenders =loggerConfig.getAppenders();


			for (Map.Entry<String, Appender> entry : appenders.entrySet())
			{
				String key = entry.getKey();

				Appender value = entry.getValue();

				StringBuilder appenderInfo = new StringBuilder();

				appenderInfo.append( " [ AppenderName : " + key);

				Class<? extends Appender> clazz=value.getClass();

				// Exact class match, so a subclass of either appender gets only its name listed.
				if(clazz ==  CustomRollingFileAppender.class) {

					CustomRollingFileAppender fileAppender =(CustomRollingFileAppender) value;

					String filename = fileAppender.getManager().getFileName();

					String filepattern = fileAppender.getFilePattern();

					appenderInfo.append( " File Name : " + filename  );

					appenderInfo.append( " File Pattern : " + filepattern  );

					Set<PosixFilePermission> permissions = fileAppender.getManager().getFilePermissions();

					if(Objects.nonNull(permissions)) {
						for (PosixFilePermission permission : permissions) {
							appenderInfo.append( " File Permission : " + permission.toString()  );
						}
					}

					String layout = fileAppender.getLayout().toString();

					appenderInfo.append( " Layout : " + layout  );

					appenderInfo.append( " ] " );
				}
				else if(clazz == MfJdbcAppender.class)
				{
					MfJdbcAppender jdbcAppender=(MfJdbcAppender) value;

					String jdbcAppenderInfo = jdbcAppender.getManager().toString();

					// Reports whether the JDBC manager is currently running alongside the
					// manager's own text.
					boolean isAppenderConnected= jdbcAppender.getManager().isRunning();

					appenderInfo.append(" isJDBCAppenderConnected : " + isAppenderConnected);

					appenderInfo.append( "JDBCAppenderInfo : " + jdbcAppenderInfo );

				}

				loggerInfo.append(appenderInfo.toString());

			}



			// The level goes after all appenders, e.g. " Appenders Details [  [ AppenderName : F
			// File Name : app.log ... ]  Level : INFO ] ".
			loggerInfo.append( " Level : " + level  );

			loggerInfo.append( " ] " );

			return loggerInfo.toString();

		}

		return null;

	}

	private LogFeatureUtility() {
	}

}
