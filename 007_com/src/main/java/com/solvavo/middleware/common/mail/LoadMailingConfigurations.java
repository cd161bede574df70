/*
 * Reads every mail setting from configuration when the class is initialized. On loadProperties it
 * pushes each one into MailingProviderFactory after applying defaults, and
 * DefaultMailingProviderImpl reads them back from there when it sends. It covers four mail kinds:
 * licence expiry warning, licence expired, session limit warning and session limit exceeded. The
 * licence expiry warning block is resolved first because the other three copy its recipients, CC,
 * BCC and reply-to when their own are null or empty, while subjects and bodies fall back to fixed
 * text only when null.
 */
package com.solvavo.middleware.common.mail;

import com.solvavo.middleware.utilities.ConfigUtility;

import org.apache.log4j.Logger;

public class LoadMailingConfigurations {

	private static final Logger logger = Logger.getLogger(LoadMailingConfigurations.class);
	
	/**
	 * These fields are read from configuration only once, when the class initializes;
	 * loadProperties replaces missing values in the fields themselves, so a second call pushes the
	 * same resolved values again.
	 */
	static String mailingProviderImplClassName = ConfigUtility.getProperty("mail.Provider.Impl");

	static String licenceExpiryWarningMailRecipients = ConfigUtility
			.getProperty("license.expiry.warning.mail.recipients");
	static String licenceExpiryWarningMailCC = ConfigUtility
			.getProperty("license.expiry.warning.mail.cc");
	static String licenceExpiryWarningMailBCC = ConfigUtility
			.getProperty("license.expiry.warning.mail.bcc");
	static String licenceExpiryWarningMailReplyTo = ConfigUtility
			.getProperty("license.expiry.warning.mail.replyto");
	static String licenceExpiryWarningMailSubject = ConfigUtility
			.getProperty("license.expiry.warning.mail.subject");
	static String licenceExpiryWarningMailContent = ConfigUtility
			.getProperty("license.expiry.warning.mail.content");

	static String licenceExpiredMailRecipients = ConfigUtility
			.getProperty("license.expired.mail.recipients");
	static String licenceExpiredMailCC = ConfigUtility
			.getProperty("license.expired.mail.cc");
	static String licenceExpiredMailBCC = ConfigUtility
			.getProperty("license.expired.mail.bcc");
	static String licenceExpiredMailReplyTo = ConfigUtility
			.getProperty("license.expired.mail.replyto");
	static String licenceExpiredMailSubject = ConfigUtility
			.getProperty("license.expired.mail.subject");
	static String licenceExpiredMailContent = ConfigUtility
			.getProperty("license.expired.mail.content");

	static String sessionLimitWarningMailRecipients = ConfigUtility
			.getProperty("session.Limit.warning.mail.recipients");
	static String sessionLimitWarningMailCC = ConfigUtility
			.getProperty("session.limit.warning.mail.cc");
	static String sessionLimitWarningMailBCC = ConfigUtility
			.getProperty("session.limit.warning.mail.bcc");
	static String sessionLimitWarningMailReplyTo = ConfigUtility
			.getProperty("session.limit.warning.mail.replyto");
	static String sessionLimitWarningMailSubject = ConfigUtility
			.getProperty("session.limit.warning.mail.subject");
	static String sessionLimitWarningMailContent = ConfigUtility
			.getProperty("session.limit.warning.mail.content");

	static String sessionLimitExceededMailRecipients = ConfigUtility
			.getProperty("session.Limit.exceeded.mail.recipients");
	static String sessionLimitExceededMailCC = ConfigUtility
			.getProperty("session.limit.exceeded.mail.cc");
	static String sessionLimitExceededMailBCC = ConfigUtility
			.getProperty("session.limit.exceeded.mail.bcc");
	static String sessionLimitExceededMailReplyTo = ConfigUtility
			.getProperty("session.limit.exceeded.mail.replyto");
	static String sessionLimitExceededMailSubject = ConfigUtility
			.getProperty("session.limit.exceeded.mail.subject");
	static String sessionLimitExceededMailContent = ConfigUtility
			.getProperty("session.limit.exceeded.mail.content");

	public static void loadProperties() {

		// With no provider class name, the factory's provider is left untouched and only an info
		// message is logged; otherwise the name is passed to the factory.
		if (mailingProviderImplClassName == null
				|| "".equals(mailingProviderImplClassName))
			logger.info("Provider Implementation fully qualified ClassName is not defined, "
							+ "you may add the following in to midddleware.properties"
							+ "\n"
							+ "\t mail.Provider.Impl=com.solvavo.middleware.common.mail.DefaultMailingProviderImpl");
		else
			MailingProviderFactory
					.setMailingProvider(mailingProviderImplClassName);

		// Missing or empty warning recipients are logged as fatal, but loading goes on and nothing
		// is set on the factory for this key; the other three mail kinds then copy this null or
		// empty value as their own fallback.
		if (licenceExpiryWarningMailRecipients == null
				|| "".equals(licenceExpiryWarningMailRecipients))
			logger.fatal("license.expiry.warning.mail.recipients is not defined in "
							+ "middleware.properties or either it is set empty.");
		else
			MailingProviderFactory
					.setLicenceExpiryWarningMailRecipients(licenceExpiryWarningMailRecipients);

		// CC, BCC and reply-to become empty strings rather than staying null, so the fallbacks
		// below never copy a null for these three and the factory always receives a string for
		// them.
		if (licenceExpiryWarningMailCC == null)
			licenceExpiryWarningMailCC = "";
		MailingProviderFactory
				.setLicenceExpiryWarningMailCC(licenceExpiryWarningMailCC);

		if (licenceExpiryWarningMailBCC == null)
			licenceExpiryWarningMailBCC = "";
		MailingProviderFactory
				.setLicenceExpiryWarningMailBCC(licenceExpiryWarningMailBCC);

		if (licenceExpiryWarningMailReplyTo == null)
			licenceExpiryWarningMailReplyTo = "";
		MailingProviderFactory
				.setLicenceExpiryWarningMailReplyTo(licenceExpiryWarningMailReplyTo);

		// The default subject and body apply only when the key is absent; a configured empty
		// string is kept and later sent as an empty subject or body.
		if (licenceExpiryWarningMailSubject == null)
			licenceExpiryWarningMailSubject = "Server licence expiry warning.";
		MailingProviderFactory
				.setLicenceExpiryWarningMailSubject(licenceExpiryWarningMailSubject);

		if (licenceExpiryWarningMailContent == null)
			licenceExpiryWarningMailContent = "The server licence is about to expire. Please get it renewed.";
		MailingProviderFactory
				.setLicenceExpiryWarningMailContent(licenceExpiryWarningMailContent);

		// Loading license expired mail with the same defaults as warning mail,
		// if it is not defined.

		if (licenceExpiredMailRecipients == null
				|| "".equals(licenceExpiredMailRecipients))
			licenceExpiredMailRecipients = licenceExpiryWarningMailRecipients;
		MailingProviderFactory
				.setLicenceExpiredMailRecipients(licenceExpiredMailRecipients);

		if (licenceExpiredMailCC == null || "".equals(licenceExpiredMailCC))
			licenceExpiredMailCC = licenceExpiryWarningMailCC;
		MailingProviderFactory.setLicenceExpiredMailCC(licenceExpiredMailCC);

		if (licenceExpiredMailBCC == null || "".equals(licenceExpiredMailBCC))
			licenceExpiredMailBCC = licenceExpiryWarningMailBCC;
		MailingProviderFactory.setLicenceExpiredMailBCC(licenceExpiredMailBCC);

		if (licenceExpiredMailReplyTo == null
				|| "".equals(licenceExpiredMailReplyTo))
			licenceExpiredMailReplyTo = licenceExpiryWarningMailReplyTo;
		MailingProviderFactory
				.setLicenceExpiredMailReplyTo(licenceExpiredMailReplyTo);

		// Unlike the address fields, subject and content do not inherit the warning's text; a null
		// gets its own expired-licence wording.
		if (licenceExpiredMailSubject == null)
			licenceExpiredMailSubject = "Server licence has expired.";
		MailingProviderFactory
				.setLicenceExpiredMailSubject(licenceExpiredMailSubject);

		if (licenceExpiredMailContent == null)
			licenceExpiredMailContent = "The server licence has already expired. "
					+ "Renew the licence with priority to avail uninterrupted service.";
		MailingProviderFactory
				.setLicenceExpiredMailContent(licenceExpiredMailContent);

		// Loading session limit warning mail with the same defaults as licence
		// expiry warning mail, if it is not defined.
		if (sessionLimitWarningMailRecipients == null
				|| "".equals(sessionLimitWarningMailRecipients))
			sessionLimitWarningMailRecipients = licenceExpiryWarningMailRecipients;
		// Session-limit warning addresses fall back to the licence expiry warning's values, not to
		// the expired-licence values resolved just above.
		MailingProviderFactory
				.setSessionLimitWarningMailRecipients(sessionLimitWarningMailRecipients);

		if (sessionLimitWarningMailCC == null
				|| "".equals(sessionLimitWarningMailCC))
			sessionLimitWarningMailCC = licenceExpiryWarningMailCC;
		MailingProviderFactory
				.setSessionLimitWarningMailCC(sessionLimitWarningMailCC);

		if (sessionLimitWarningMailBCC == null
				|| "".equals(sessionLimitWarningMailBCC))
			sessionLimitWarningMailBCC = licenceExpiryWarningMailBCC;
		MailingProviderFactory
				.setSessionLimitWarningMailBCC(sessionLimitWarningMailBCC);

		if (sessionLimitWarningMailReplyTo == null
				|| "".equals(sessionLimitWarningMailReplyTo))
			sessionLimitWarningMailReplyTo = licenceExpiryWarningMailReplyTo;
		MailingProviderFactory
				.setSessionLimitWarningMailReplyTo(sessionLimitWarningMailReplyTo);

		if (sessionLimitWarningMailSubject == null)
			sessionLimitWarningMailSubject = "Session limit threshold has crossed.";
		MailingProviderFactory
				.setSessionLimitWarningMailSubject(sessionLimitWarningMailSubject);

		if (sessionLimitWarningMailContent == null)
			sessionLimitWarningMailContent = "Your usage of session has already crossed the threshold, "
					+ "please plan your refill of session in to your license.";
		MailingProviderFactory
				.setSessionLimitWarningMailContent(sessionLimitWarningMailContent);

		// Loading session limit exceeded mail details with the same defaults as
		// licence expiry warning mail, if it is not defined.

		if (sessionLimitExceededMailRecipients == null
				|| "".equals(sessionLimitExceededMailRecipients))
			sessionLimitExceededMailRecipients = licenceExpiryWarningMailRecipients;
		// Session-limit exceeded addresses also copy the licence expiry warning's values, so one
		// set of warning addresses can serve all four mails.
		MailingProviderFactory
				.setSessionLimitExceededMailRecipients(sessionLimitExceededMailRecipients);

		if (sessionLimitExceededMailCC == null
				|| "".equals(sessionLimitExceededMailCC))
			sessionLimitExceededMailCC = licenceExpiryWarningMailCC;
		MailingProviderFactory
				.setSessionLimitExceededMailCC(sessionLimitExceededMailCC);

		if (sessionLimitExceededMailBCC == null
				|| "".equals(sessionLimitExceededMailBCC))
			sessionLimitExceededMailBCC = licenceExpiryWarningMailBCC;
		MailingProviderFactory
				.setSessionLimitExceededMailBCC(sessionLimitExceededMailBCC);

		if (sessionLimitExceededMailReplyTo == null
				|| "".equals(sessionLimitExceededMailReplyTo))
			sessionLimitExceededMailReplyTo = licenceExpiryWarningMailReplyTo;
		MailingProviderFactory
				.setSessionLimitExceededMailReplyTo(sessionLimitExceededMailReplyTo);

		if (sessionLimitExceededMailSubject == null)
			sessionLimitExceededMailSubject = "Already exceed the session maximum count.";
		MailingProviderFactory
				.setSessionLimitExceededMailSubject(sessionLimitExceededMailSubject);

		if (sessionLimitExceededMailContent == null)
			sessionLimitExceededMailContent = "The server has already used the allowed no of sessions, "
					+ "please refill your licence with more sessions.";
		MailingProviderFactory
				.setSessionLimitExceededMailContent(sessionLimitExceededMailContent);
	}

}
