/*
 * Periodically validates the application's license and reports the outcome to
 * MiddlewareValidationListener. LicenseCheckJob schedules a daemon Timer that runs this task at
 * once and then every 24 hours. Each run calls validateLicense when the license file's
 * modification time differs from the one recorded at the last validation; otherwise it only
 * re-checks the dates. validateLicense reads either a current-format license through
 * LicensingMiddleware or a legacy ".txt" properties file whose values are RSA-decrypted with a
 * public key, and stores the results in the public static fields. Those fields then drive
 * checkTimeBasedLicense and, for production licenses with a session limit, verifyDBEntry, which
 * compares them with the license_info table and may send warning mails.
 */
package com.solvavo.middleware.common;

import com.solvavo.licensing.middleware.LicensingMiddleware;
import com.solvavo.licensing.utils.LogUtil;
import com.solvavo.middleware.common.mail.LoadMailingConfigurations;
import com.solvavo.middleware.common.mail.MailingProvider;
import com.solvavo.middleware.common.mail.MailingProviderFactory;
import com.solvavo.middleware.environment.EnvironmentFactory;
import com.solvavo.middleware.environment.MiddlewareDbManager;
import com.solvavo.middleware.factory.KonyAppFactory;
import com.solvavo.middleware.utilities.ConfigUtility;

import dev.entities.Customer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * TimerTask whose state lives entirely in static fields, so every instance and every run reads and
 * overwrites the same license values.
 */
public class LicenseCheckTask extends TimerTask {
	private static final Logger logger = Logger.getLogger(LicenseCheckTask.class);

	public static final String DEFAULT_LICENSE_JNDI = "jdbc/KonyLicenseDS";
	/**
	 * Modification time of the license file as recorded by validateLicense; run compares it with
	 * the file's current lastModified to detect a replaced license. Starts at 0.
	 */
	private static long licenseTimeStamp = 0;
	/**
	 * Set by LicenseCheckJob so that stop can cancel it; null until the job has been scheduled.
	 */
	private static Timer licenseCheckTimer = null;

	/**
	 * -1 means no session limit was read, and validateLicense then skips the database check.
	 */
	public static long maxSessions = -1;
	public static long sessionUpdateCount = -1;
	/**
	 * Both calendars are zeroed by the static initializer; an expiryDate of 0 millis is what marks
	 * a license as not time based in run and validateLicense.
	 */
	public static Calendar expiryDate = Calendar.getInstance();
	public static Calendar startDate = Calendar.getInstance();
	/**
	 * -1 until a license supplies a value; checkTimeBasedLicense replaces -1 with 30 days.
	 */
	public static long warningPeriod = -1;
	public static String appID = "";
	public static String clientName = "";
	public static String url = "";
	/**
	 * Set by validateLicense to 0 for "AppID" or 1 for "ClientName"; selects the column
	 * verifyDBEntry queries by. Stays -1 if neither matched.
	 */
	public static short dependantValue = -1;
	/**
	 * 0 for "NewLicense", 1 for "RenewLicense"; selects the checks in verifyDBEntry, which runs no
	 * query for any other value.
	 */
	public static short licenseType = -1;
	public static boolean usedLicense = false;
	/**
	 * Only the current-format path sets this; a legacy license keeps the earlier value, initially
	 * true.
	 */
	public static boolean productionDeployment = true;

	/**
	 * Resets the license dates and loads the mailing configurations.
	 */
	static {
		// Shares this class's logger with LogUtil through its static field.
		LogUtil._logger = logger;
		try {
			// Zeroing both dates puts the class in the not-time-based state until validateLicense
			// reads a license.
			expiryDate.setTimeInMillis(0);
			startDate.setTimeInMillis(0);

			LoadMailingConfigurations.loadProperties();
		} catch (Exception e) {
			// A failure here is only logged, so class loading still succeeds.
			logger.error("Exception while instantiating the License. Message: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the task that is scheduled by {@link #LicenseCheckJob()}.
	 */
	LicenseCheckTask() {
	}

	/**
	 * Validates the license again if the license file has changed; otherwise re-checks a time based license. The
	 * outcome is reported to {@link MiddlewareValidationListener}.
	 */
	@Override
	public void run() {
		logger.debug("Starting the validation for the license");
		File licenseFilePath = new File(ConfigUtility.getProperty("license.file.path"));
		try {
			// File.lastModified returns 0 for a missing file, so with the initial timestamp of 0 a
			// missing file skips validation and falls through to the date check. Any replacement
			// or touch of the file triggers a full validation.
			if (licenseFilePath.lastModified() != licenseTimeStamp) {
				logger.info("Found new license. Validating this license");
				boolean result = false;
				try {
					// Any exception from validation is logged here and leaves result false, for
					// example a NumberFormatException while parsing a decrypted value. The license
					// is then reported invalid.
					result = validateLicense();
				} catch (Exception ex) {
					logger.error(ex.toString(), ex);
				}

				if (result) {
					logger.info("License Validated!");
					MiddlewareValidationListener.setValidLicense(true);
				} else {
					logger.error("The license File is not in order! Exiting application!!!!");
					MiddlewareValidationListener.setValidLicense(false);
				}

			} else if (expiryDate.getTimeInMillis() != 0) {
				logger.debug("This is a time-based license.");
				if (checkTimeBasedLicense()) {
					logger.info("Time Based License verified.");
					MiddlewareValidationListener.setValidLicense(true);
				} else {
					logger.error("License has expired. Please renew this license to continue using this application.");
					MiddlewareValidationListener.setValidLicense(false);
				}
			}
		} catch (Exception e) {
			// Catching everything here keeps an exception from escaping run, which would terminate
			// the Timer thread and stop all later runs.
			logger.error("Exception caught while lecensecheck ", e);
		}
		logger.debug("Ending the validation for the license");
	}

	/**
	 * @return boolean status
	 */
	private static boolean checkTimeBasedLicense() {
		// Compares the current time with startDate and expiryDate. Returns false before the start
		// or once expired, and true otherwise; inside the warning window of a production license
		// it also sends a warning mail.
		boolean result = true;
		if (warningPeriod == -1) {
			// The default is written back to the field, so later runs see 30 rather than -1.
			warningPeriod = 30;
		}
		Calendar cal = Calendar.getInstance();
		long currentTimeInMillis = cal.getTimeInMillis();
		if (startDate.getTimeInMillis() > currentTimeInMillis) {
			logger.error("The license period has not yet started!");
			return false;
		}
		if (expiryDate.getTimeInMillis() > currentTimeInMillis) {
			// Example: with warningPeriod 30 the window is 30*24*60*60*1000 = 2,592,000,000 ms, so
			// an expiry 10 days away is inside it and mails a warning while still returning true.
			// The product is computed in long because warningPeriod is a long.
			if (productionDeployment && (expiryDate.getTimeInMillis() - currentTimeInMillis) < (warningPeriod * 24 * 60
					* 60 * 1000)) {
				logger.error("The license will expire on " + expiryDate.getTime().toString() + ". Please renew.");
				MailingProvider mailingProvider = MailingProviderFactory.getMailingProvider();
				try {
					// The expiry date is appended to the shared mail template only for this send,
					// and the template is restored after a successful send so successive daily
					// runs do not keep appending dates.
					String licenceExpiryWarningMailContent = MailingProviderFactory
							.getLicenceExpiryWarningMailContent();
					String licenceExpiryWarningMailContentToSend = licenceExpiryWarningMailContent
							+ "\n\t The license will expire on "
							+ expiryDate.getTime().toString();
					MailingProviderFactory.setLicenceExpiryWarningMailContent(licenceExpiryWarningMailContentToSend);

					mailingProvider.sendLicenceExpiryWarningMail();

					MailingProviderFactory.setLicenceExpiryWarningMailContent(licenceExpiryWarningMailContent);
				} catch (MessagingException e) {
					logger.error(e.getStackTrace());
				}
			} else {
				logger.info("The date is valid");
			}
		} else {
			// The error is logged only when memcache is enabled, but the expiry mail below is sent
			// either way.
			if (isMemCacheEnabled())
				logger.error("FATAL ERROR: The date is invalid. License has expired. Please renew the license");
			MailingProvider mailingProvider = MailingProviderFactory.getMailingProvider();
			try {
				String licenceExpiredMailContent = MailingProviderFactory.getLicenceExpiredMailContent();
				String licenceExpiredMailContentToSend = licenceExpiredMailContent
						+ "\n\t The license will expire on " + expiryDate.getTime().toString();
				MailingProviderFactory.setLicenceExpiredMailContent(licenceExpiredMailContentToSend);

				mailingProvider.sendLicenceExpiredMail();

				MailingProviderFactory.setLicenceExpiredMailContent(licenceExpiredMailContent);
			} catch (MessagingException e) {
				logger.error("Problem Occurred while validating the License Expiry ", e);
			}
			// Set even when the mail could not be sent.
			result = false;
		}
		return result;
	}

	private static boolean isMemCacheEnabled() {
		// Gates some of the error logging in this class.
		return EnvironmentFactory.getEnvironment().isMemCacheEnabled();
	}

	/**
	 * Runs the license validation script at regular intervals. This method will be called during the starting of the
	 * application.
	 */
	public static void LicenseCheckJob() {
		// This is constant value for time interval 24 hours.
		long interval = 86400000;

		try {
			LicenseCheckTask licenseTask = new LicenseCheckTask();
			// The Timer runs as a daemon thread, so it does not keep the JVM alive. Each call
			// replaces the stored reference, so stop cancels only the latest Timer.
			licenseCheckTimer = new Timer("LicenseCheckTimer", true);
			// The start time is now, so the first run happens immediately and later runs follow
			// every 86,400,000 ms.
			licenseCheckTimer.schedule(licenseTask, new Date(), interval);
		} catch (Exception e) {
			// On failure the method calls itself to schedule again with a fresh Timer.
			logger.error("Error in the timer thread. Starting a new one.", e);
			// retry scheduling with a new timer
			LicenseCheckJob();
		}
	}

	public static void stop() {
		// Does nothing when the job was never scheduled.
		if (licenseCheckTimer != null) {
			licenseCheckTimer.cancel();
		}
	}

	/**
	 * @param encString
	 * @param cipher
	 * @return decrypted String
	 */
	private static String decryptString(String encString, Cipher cipher) {
		// The value is Base64-decoded, decrypted with the given cipher and turned into text with
		// the platform default charset. Any failure yields an empty string instead of an
		// exception, so callers that parse the result either test for an empty string or let the
		// parse fail.
		String decString = "";
		try {
			byte bytes[] = Base64Coder.decode(encString);
			byte decodedValue[] = cipher.doFinal(bytes);
			decString = new String(decodedValue);
		} catch (Exception e) {
			logger.error("Exception encountered while decrypting the string.", e);
		}
		return decString;
	}

	/**
	 * This function checks for previous version of license.
	 * 
	 * @param filePath
	 * @return boolean value
	 */

	public static boolean isOldVersionLicense(String filePath) {
		// Decides by file name only: a path ending in ".txt", in any case, is the legacy format.
		// Example: "/opt/app/license.TXT" gives true and "license.lic" gives false; exactly ".txt"
		// also gives false because the path must be longer than the extension.
		boolean result = false;
		String oldLicenseExtension = ".txt";

		int oldExtensionLen = oldLicenseExtension.length();

		File licenseFile = new File(filePath);
		// A missing file is only logged; the result still depends on the name alone.
		if (!licenseFile.exists()) {
			logger.error("License file not accessible.");
		}

		logger.debug("Checking if file " + filePath + " is old version of license");
		if (null != filePath) {
			if (filePath.length() > oldExtensionLen) {
				if (filePath.substring((filePath.length() - oldExtensionLen), filePath.length())
						.equalsIgnoreCase(oldLicenseExtension)) {
					result = true;
				}
			}
		}
		logger.info("License file at " + filePath + " is " + ((result) ? "old" : "new") + " version license");
		return result;

	}

	/**
	 * Reads and validates the configured license file and, for session based production licenses, the license
	 * database entries.
	 * 
	 * @return true if the client is licensed
	 */
	public static boolean validateLicense() {
		// Starts false; each branch below either returns early or leaves its verdict here for the
		// date and session checks.
		boolean result = false;

		String publicKeyPath = ConfigUtility.getProperty("pubkey.file.path", "");
		String licenseFilePath = ConfigUtility.getProperty("license.file.path", "");

		logger.info("Validating license file at " + licenseFilePath);

		// The file extension chooses between the licensing library and the legacy properties-file
		// format.
		if (!isOldVersionLicense(licenseFilePath)) {
			/*
			 * New Licensing Native Library
			 */
			LicensingMiddleware licensor = new LicensingMiddleware(licenseFilePath, true);
			result = licensor.isClientLicensed(null);
			/*
			 * if the client is not licensed yet, activate the license with the configured customer details
			 */
			if (!result) {
				// When the library reports the client as unlicensed, it tries to activate this
				// license for the customer named in configuration. Validation stops only if that
				// also fails.
				Customer customer = new Customer();
				String first = ConfigUtility.getProperty("customer.firstname");
				String last = ConfigUtility.getProperty("customer.lastname");
				String email = ConfigUtility.getProperty("customer.email");
				customer.setFirstName(first);
				customer.setLastName(last);
				customer.setEmail(email);
				result = licensor.useThisLicense(licenseFilePath, customer, null);
			}
			if (!result) {
				logger.info("Client is not licensed");
				return result;
			}
			logger.info("Client is licensed");
			// The timestamp is recorded only after success on this path, so a license that failed
			// here is validated again on every run until it passes.
			licenseTimeStamp = new File(licenseFilePath).lastModified();
			appID = licensor.getAppId();
			clientName = licensor.getClientName();
			startDate.setTime(licensor.getIssueDate());
			expiryDate.setTime(licensor.getExpireDate());
			warningPeriod = licensor.getWarningPeriodInDays();
			maxSessions = licensor.getMaxSession();
			sessionUpdateCount = licensor.getSessionUpdateCount();
			url = licensor.getUrl();
			String str = licensor.getLicenseType();
			/*
			 * Verify if License type is New License
			 */

			if (str.equalsIgnoreCase("NewLicense")) {
				licenseType = 0;
			} else if ("RenewLicense".equals(str)) {
				licenseType = 1;
			}
			/*
			 * Verify if Dependant value used is AppId
			 */
			str = licensor.getDependentValue();
			if (str.equalsIgnoreCase("AppID")) {
				dependantValue = 0;
			} else if ("ClientName".equals(str)) {
				dependantValue = 1;
			}

			/*
			 * Verify if the Deployment type is Production
			 */
			str = licensor.getDeploymentType();
			// Any deployment type other than "Production", in any case, turns off expiry warning
			// mails and the database session check.
			if (str.equalsIgnoreCase("Production")) {
				productionDeployment = true;
			} else {
				productionDeployment = false;
			}

		} else {

			File licensePath = new File(licenseFilePath);
			Properties props = PropertiesHelper.loadQuietlyFromFile(licensePath);
			// On the legacy path the timestamp is recorded before decryption, so a legacy file
			// that fails is not re-read by run until the file changes.
			licenseTimeStamp = licensePath.lastModified();

			FileInputStream fis = null;
			byte[] publicKeyBytes = null;
			try {
				fis = new FileInputStream(publicKeyPath);
				// The buffer is sized from available() and filled with a single read; the bytes
				// are then used as an X.509-encoded key.
				publicKeyBytes = new byte[fis.available()];
				fis.read(publicKeyBytes);
			} catch (IOException e) {
				logger.error(
						"Exception caught while reading the public key path. Please resolve this exception before "
								+ "continuing ", e);
			} finally {
				Closer.closeQuietly(fis);
			}
			// Without key bytes nothing is decrypted, and the fields keep their previous values.
			if (publicKeyBytes != null) {
				try {
					X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKeyBytes);
					KeyFactory kf = KeyFactory.getInstance("RSA");
					PublicKey pubkey = kf.generatePublic(pubKeySpec);
					Cipher cipher = Cipher.getInstance("RSA");
					cipher.init(Cipher.DECRYPT_MODE, pubkey);
					String str = "";
					str = props.getProperty("app.id");
					appID = decryptString(str, cipher);
					str = props.getProperty("client.name");
					clientName = decryptString(str, cipher);
					str = props.getProperty("expiry.date");

					if (str != null && str.length() != 0) {
						// The field holds two encrypted parts separated by the literal "~|!", with
						// start millis first and expiry millis second.
						String[] strArray = str.split("\\~\\|\\!");

						if (strArray != null && strArray.length != 0) {
							str = decryptString(strArray[0], cipher);
							startDate.setTimeInMillis(Long.parseLong(str));
							str = decryptString(strArray[1], cipher);
							expiryDate.setTimeInMillis(Long.parseLong(str));

							// if warning period is NOT null, then set it
							// Else it will remain -1 (default value)
							str = props.getProperty("warning.period");
							str = decryptString(str, cipher);
							// An empty warning period leaves warningPeriod unchanged.
							if (str != null && (!"".equals(str))) {
								warningPeriod = Integer.parseInt(str);
							}
						} else {
							logger.error("Unable to read the license file correctly. Please check the license installed.");
							return false;
						}
					}
					// set session count for the license checking
					str = props.getProperty("max.session.count");
					str = decryptString(str, cipher);
					// The session update count is read only when a max session count is present;
					// otherwise maxSessions stays as it was and, at -1, the database check is
					// skipped.
					if (str != null && str.length() != 0) {
						maxSessions = Long.parseLong(str);

						str = props.getProperty("session.update.count");
						str = decryptString(str, cipher);
						sessionUpdateCount = Long.parseLong(str);
					}
					// set the url
					str = props.getProperty("url");
					str = decryptString(str, cipher);
					if (str != null && (!str.equals(""))) {
						url = str;
					}

					str = props.getProperty("license.type");
					str = decryptString(str, cipher);

					if ("NewLicense".equals(str)) {
						licenseType = 0;
					} else if ("RenewLicense".equals(str)) {
						licenseType = 1;
					}

					str = props.getProperty("dependant.value");
					str = decryptString(str, cipher);

					if ("AppID".equals(str)) {
						dependantValue = 0;
					} else if ("ClientName".equals(str)) {
						dependantValue = 1;
					}
				} catch (InvalidKeySpecException ex) {
					// Key and cipher setup failures are logged only when memcache is enabled and
					// leave result false. A NumberFormatException from parsing is not caught here
					// and propagates to the caller.
					logException(ex);
				} catch (NoSuchAlgorithmException ex) {
					logException(ex);
				} catch (NoSuchPaddingException ex) {
					logException(ex);
				} catch (InvalidKeyException e) {
					logException(e);
				}
			}
		}
		// check the time based license

		if (expiryDate.getTimeInMillis() != 0) {
			if (!checkTimeBasedLicense()) {
				logger.info("Client is not licensed");
				logger.error("Time Based License has expired. Please renew the license to continue using this application");
				return false;
			}
			logger.info("Client is not licensed");
			result = true;
		}
		// The database check can overturn the result in either direction.
		if (productionDeployment && maxSessions != -1) {
			Connection con = null;
			try {
				DataSource dataSourceObject;

				dataSourceObject = getLicenseDataSource();

				if (dataSourceObject != null) {
					logger.debug("Successfully obtained the datasource object for license DB");
					con = dataSourceObject.getConnection();
					// If no connection is returned, result keeps the value from the date check.
					if (con != null) {
						logger.debug("Successfully validated the connection to license DB");
						if (verifyDBEntry(con)) {
							if (logger.isInfoEnabled()) {
								logger.info("Session based license validated against the database entries SUCCESSFULLY.");
							}
							result = true;
						} else {
							logger.error("Unable to verify integrity of DB entries. Please ascertain the validity "
									+ "of the license file");
							result = false;
						}
					}
				} else {
					logger.info("Unable to verify integrity of DB entries. Please ascertain the validity of the "
							+ "license file");
					result = false;
				}
			} catch (SQLException e) {
				// A SQLException leaves result at whatever the date check gave.
				logger.fatal("Exception Caught while writing to the Log DB", e);
			} finally {
				Closer.closeQuietly(con);
			}
		}
		// Example: a legacy license with no expiry date and no session count reaches here with
		// result still false, so it is reported invalid.
		return result;
	}
	
	
	/**
	 * A bare name such as "jdbc/LicenseDS" is first tried under "java:comp/env/", then as given. A
	 * name containing ':' is looked up only as given, and a blank name returns null.
	 */
	public static DataSource getLicenseDataSource() {
		DataSource dataSourceObject = null;
		String dataSourceName = getLicenseDSName();
		if (StringUtils.isNotBlank(dataSourceName)) {
			if ( (!dataSourceName.startsWith("java:comp/env/")) && (dataSourceName.indexOf(':') == -1) ) {
				dataSourceObject = MiddlewareDbManager.getDataSource("java:comp/env/" + dataSourceName);
			}

			if (dataSourceObject == null) {
				dataSourceObject = MiddlewareDbManager.getDataSource(dataSourceName);
			}
		}
		return dataSourceObject;
	}

	/**
	 * Logs the exception when memcache is enabled.
	 * 
	 * @param ex
	 */
	private static void logException(Exception ex) {
		// Exceptions go unlogged when memcache is disabled.
		if (isMemCacheEnabled()) {
			logger.error("Exception caught while validating the license. Please resolve this exception before "
					+ "continuing ", ex);
		}
	}

	/**
	 * Verifies the license details against the entries of the license database.
	 * 
	 * @param con
	 * @return true if the database entries match the license
	 */
	synchronized private static boolean verifyDBEntry(Connection con) {
		// Starts true, so an unmatched license type, an unmatched dependent value for a new
		// license, or a query with no rows all pass. Each failing check only sets this false, and
		// the loop continues over the remaining rows.
		boolean result = true;

		// variables for the DB entries
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			if (con != null) {
				logger.info("Validated the connection to the DB.");
				// if the license type is new, then verify the dependency value
				if (licenseType == 0) {
					if (dependantValue == 1) {
						String sql = "Select * from license_info where client_name = ?";
						ps = con.prepareStatement(sql);
						ps.setString(1, clientName);
						rs = ps.executeQuery();
					} else if (dependantValue == 0) {
						String sql = "Select * from license_info where app_id = ?";
						ps = con.prepareStatement(sql);
						ps.setString(1, appID);
						rs = ps.executeQuery();
					}

					if (rs != null) {
						while (rs.next()) {
							String sqlclientName = rs.getString("client_name");
							if (!clientName.equals(sqlclientName)) {
								result = false;
								logger.error("Failed to verify license. Please ascertain the integrity of the "
										+ "license present.");
							}
							String encString = rs.getString("max_sessions_enc");
							long sqlmaxSessions = Long.parseLong(EncryptDecryptText.decryptText(encString));
							if (maxSessions != sqlmaxSessions) {
								result = false;
								logger.error("Failed to verify license. Please ascertain the integrity of the "
										+ "license present.");
							}

							Calendar sqlExpiryDate = Calendar.getInstance();
							long currentTime = sqlExpiryDate.getTimeInMillis();

							long sqlsessionUpdateCount = rs.getLong("session_update_count");
							String sessionThresholdLimit;
							double sessionThresholdFactor;
							sessionThresholdLimit = ConfigUtility.getProperty("license.mail.session.alert.threshold");
							if (sessionThresholdLimit != null && !"".equals(sessionThresholdLimit)) {
								// Example: with the property set to "80" the factor is 0.8, and
								// for maxSessions 1000 the threshold is 800. The default factor
								// 0.95 gives 950.
								sessionThresholdFactor = Integer.parseInt(sessionThresholdLimit) / 100.0;
							} else {
								sessionThresholdFactor = 0.95;
							}
							long sessionThreshold = (long) ((double) maxSessions * sessionThresholdFactor);

							// Example with maxSessions 1000 and threshold 950: 960 used sends a
							// warning mail, while 1001 used sends the exceeded mail reporting -1
							// sessions left. Both fail the check.
							if (sqlsessionUpdateCount >= sessionThreshold) {
								if (sqlsessionUpdateCount > maxSessions) {
									MailingProvider mailingProvider = MailingProviderFactory.getMailingProvider();
									try {
										String sessionLimitExceededMailContent = MailingProviderFactory
												.getSessionLimitExceededMailContent();
										String sessionLimitExceededMailContentToSend = sessionLimitExceededMailContent
												+ "\n\t Total sessions used = "
												+ sqlsessionUpdateCount
												+ "\n\t Total sessions left = " + (maxSessions - sqlsessionUpdateCount)
												+ "\n\t Total sessions acquired =" + maxSessions
												+ "\n\t Mail triggered from Node : "
												+ KonyAppFactory.getSessionManagerInstance().getNodeNumber();
										MailingProviderFactory
												.setSessionLimitExceededMailContent(sessionLimitExceededMailContentToSend);

										mailingProvider.sendSessionLimitReachedMail();

										MailingProviderFactory
												.setSessionLimitExceededMailContent(sessionLimitExceededMailContent);
									} catch (MessagingException e) {
										logger.error(e.toString(), e);
									}
									result = false;
									logger.fatal("Failed to verify license. The no of session usage has already exceeded.");
								} else {
									MailingProvider mailingProvider = MailingProviderFactory.getMailingProvider();
									try {
										String sessionLimitWarningMailContent = MailingProviderFactory
												.getSessionLimitWarningMailContent();
										String sessionLimitWarningMailContentToSend = sessionLimitWarningMailContent
												+ "\n\t Total sessions used = "
												+ sqlsessionUpdateCount
												+ "\n\t Total sessions left = " + (maxSessions - sqlsessionUpdateCount)
												+ "\n\t Total sessions acquired =" + maxSessions
												+ "\n\t Mail triggered from Node : "
												+ KonyAppFactory.getSessionManagerInstance().getNodeNumber() 
												+ "\n\t";
										MailingProviderFactory
												.setSessionLimitWarningMailContent(sessionLimitWarningMailContentToSend);

										mailingProvider.sendSessionLimitWarningMail();

										MailingProviderFactory
												.setSessionLimitWarningMailContent(sessionLimitWarningMailContent);
									} catch (MessagingException e) {
										logger.error(e.toString(), e);
									}
									result = false;
									logger.error("Session usage has reached the threshold limit.");
								}
							}

							String sessionCountEnc = rs.getString("session_count_enc");
							String sessionCountwithTime = EncryptDecryptText.decryptText(sessionCountEnc);
							// The decrypted value has the form "count%timestamp", where the
							// timestamp is the update time in millis.
							String strArray[] = sessionCountwithTime.split("%");
							// strArray[1] should specify the Time when this record was made by a successful launch
							long updateTime = Long.parseLong(strArray[1]);
							// check with the current time
							// if the current time is more than 2 week's time then we're potentially having
							// corrupt data
							if (currentTime - updateTime > 1209600000L) {
								logger.error("Database entries for license information seem incorrect or have been "
										+ "been tampered with.");
								result = false;
							}
							// store the session count
							SessionCounter.setCurrentMaxSessionCount(Long.parseLong(strArray[0]));
						}
					}
				} else if (licenseType == 1) {
					// Any dependantValue other than 1, including -1, queries by app_id.
					if (dependantValue == 1) {
						ps = con.prepareStatement("SELECT max_sessions_enc,session_count_enc FROM license_info WHERE "
								+ "client_name =?");
						ps.setString(1, clientName);

					} else {
						ps = con.prepareStatement("SELECT max_sessions_enc,session_count_enc FROM license_info WHERE "
								+ "app_id =?");
						ps.setString(1, appID);

					}
					rs = ps.executeQuery();
					while (rs.next()) {
						String rsString = rs.getString("max_sessions_enc");
						String decString = EncryptDecryptText.decryptText(rsString);
						long MaxSessions = 0;
						// A null decryption result counts as 0 sessions, which fails the
						// comparison unless maxSessions is 0.
						if (decString != null) {
							MaxSessions = Long.parseLong(decString);
						}
						if (MaxSessions != maxSessions) {
							result = false;
							logger.error("Mismatch between entries in the database and license. Unable to verify "
									+ "the license.");
						}
						// store the session count
						String sessionCountEnc = rs.getString("session_count_enc");
						String sessionCountwithTime = EncryptDecryptText.decryptText(sessionCountEnc);
						String strArray[] = sessionCountwithTime.split("%");
						SessionCounter.setCurrentMaxSessionCount(Long.parseLong(strArray[0]));
					}
				}
			}
		} catch (SQLException e) {
			logger.error("Exception caught while validating the integrity of the license.", e);
			result = false;
		} catch (NumberFormatException e) {
			logger.error("Exception caught while validating the integrity of the license.", e);
			result = false;
		} finally {
			// Closes only the result set and statement; the connection is closed by
			// validateLicense.
			Closer.closeAllQuietly(rs, ps);
		}
		return result;
	}

	/**
	 * @return the JNDI name of the license datasource
	 */
	private static String getLicenseDSName() {
		// Falls back to DEFAULT_LICENSE_JNDI when the property is not configured.
		return ConfigUtility.getProperty("license.datasource.name", DEFAULT_LICENSE_JNDI);
	}
}
