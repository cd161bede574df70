/*
 * Sends the application's notification mails over SMTP by filling one static Properties object
 * with server settings and message fields and passing it to Mailing.sendMail with the sender
 * address, display name and password. The static initializer loads everything from ConfigUtility
 * once, when the class loads. Each send method then writes the message keys toMailIds, ccMailIds,
 * bccMailIds, subjectToMail, mailContent and replyToMail before the call. All sends therefore
 * share and change the same object, and any key a method does not write keeps its value from
 * configuration or from an earlier send.
 */
package com.solvavo.middleware.common.mail;

import com.solvavo.middleware.common.EncryptDecryptText;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.commons.lang.StringUtils;

public class DefaultMailingProviderImpl implements MailingProvider {

    /**
     * Refers to the JVM-wide system properties object rather than a private copy, so every key
     * written here is visible through System.getProperties() anywhere in the process.
     */
    public static Properties props = System.getProperties();
    final static String fromMailId;
    /**
     * Not final, unlike its neighbours, because the static block may assign it a second time with
     * the decrypted value.
     */
    static String fromMailPassword;
    final static String fromDisplayName;

    static {
        props.put("mail.smtp.host", ConfigUtility.getProperty("mail.smtp.host"));
        props.put("mail.smtp.auth", ConfigUtility.getProperty("mail.smtp.auth"));
        /**
         * This property will enable prints the debug information in to console
         * if you want to.
         */
        props.put("mail.debug", ConfigUtility.getProperty("mail.debug"));
        // The null guards matter because Properties is a Hashtable and put rejects a null value
        // with a NullPointerException; an absent optional key simply leaves the entry unset.
        if (ConfigUtility.getProperty("mail.smtp.port") != null)
            props.put("mail.smtp.port", ConfigUtility.getProperty("mail.smtp.port"));
        props.put("mail.smtp.starttls.enable", ConfigUtility.getProperty("mail.smtp.starttls.enable"));
        props.put("toMailIds", ConfigUtility.getProperty("license.expiry.warning.mail.recipients"));
        if (ConfigUtility.getProperty("license.expiry.warning.mail.cc") != null)
            props.put("ccMailIds", ConfigUtility.getProperty("license.expiry.warning.mail.cc"));
        if (ConfigUtility.getProperty("license.expiry.warning.mail.bcc") != null)
            props.put("bccMailIds", ConfigUtility.getProperty("license.expiry.warning.mail.bcc"));
        if (ConfigUtility.getProperty("license.expiry.warning.mail.subject") != null)
            props.put("subjectToMail", ConfigUtility.getProperty("license.expiry.warning.mail.subject"));
        if (ConfigUtility.getProperty("license.expiry.warning.mail.content") != null)
            props.put("mailContent", ConfigUtility.getProperty("license.expiry.warning.mail.content"));

        fromMailId = ConfigUtility.getProperty("license.mail.from");

        fromDisplayName = ConfigUtility.getProperty("license.mail.fromDisplayName");

        String isEncrypted = ConfigUtility.getProperty("use.encryption");
        boolean useEncryption = false;
        // Only a non-blank value is parsed, and Boolean.parseBoolean returns true only for "true"
        // in any letter case, so "TRUE" turns decryption on while "yes", blank or missing uses the
        // configured password as it stands.
        if (StringUtils.isNotBlank(isEncrypted)) {
            useEncryption = Boolean.parseBoolean(isEncrypted);
        }
        // Decryption happens once here; every later send reuses this cached password.
        fromMailPassword = ConfigUtility.getProperty("license.mail.fromPwd");
        if (useEncryption)
            fromMailPassword = EncryptDecryptText.decryptText(fromMailPassword);
    }

    /**
     * Replaces only what it is given: a null or empty toMailIDs keeps the previous toMailIds, and
     * a null subject or message keeps the previous value, which may come from configuration or
     * from the last send. Cc, bcc and reply-to are never touched, so values written by an earlier
     * licence or session mail go out again.
     */
    @Override
    public int sendMail(String toMailIDs, String subject, String message) throws MessagingException {
        if (toMailIDs != null && !"".equals(toMailIDs)) {
            props.put("toMailIds", toMailIDs);
        }
        if (subject != null) {
            props.put("subjectToMail", subject);
        }
        if (message != null) {
            props.put("mailContent", message);
        }
        return Mailing.sendMail(props, fromMailId, fromDisplayName, fromMailPassword);
    }

    @Override
    public int sendLicenceExpiryWarningMail() throws MessagingException {
        // Unlike sendMail, this method replaces every message key, replyToMail included, from
        // MailingProviderFactory, so nothing from an earlier send carries over. Each getter must
        // return non-null, because Properties.put rejects null.
        props.put("toMailIds", MailingProviderFactory.getLicenceExpiryWarningMailRecipients());

        props.put("ccMailIds", MailingProviderFactory.getLicenceExpiryWarningMailCC());

        props.put("bccMailIds", MailingProviderFactory.getLicenceExpiryWarningMailBCC());

        props.put("subjectToMail", MailingProviderFactory.getLicenceExpiryWarningMailSubject());

        props.put("mailContent", MailingProviderFactory.getLicenceExpiryWarningMailContent());

        props.put("replyToMail", MailingProviderFactory.getLicenceExpiryWarningMailReplyTo());

        return Mailing.sendMail(props, fromMailId, fromDisplayName, fromMailPassword);
    }

    @Override
    public int sendLicenceExpiredMail() throws MessagingException {
        // Same pattern as the expiry warning, using the expired-licence values from the factory.
        props.put("toMailIds", MailingProviderFactory.getLicenceExpiredMailRecipients());

        props.put("ccMailIds", MailingProviderFactory.getLicenceExpiredMailCC());

        props.put("bccMailIds", MailingProviderFactory.getLicenceExpiredMailBCC());

        props.put("replyToMail", MailingProviderFactory.getLicenceExpiredMailReplyTo());

        props.put("subjectToMail", MailingProviderFactory.getLicenceExpiredMailSubject());

        props.put("mailContent", MailingProviderFactory.getLicenceExpiredMailContent());

        return Mailing.sendMail(props, fromMailId, fromDisplayName, fromMailPassword);
    }

    @Override
    public int sendSessionLimitWarningMail() throws MessagingException {
        props.put("toMailIds", MailingProviderFactory.getSessionLimitWarningMailRecipients());

        props.put("ccMailIds", MailingProviderFactory.getSessionLimitWarningMailCC());

        props.put("bccMailIds", MailingProviderFactory.getSessionLimitWarningMailBCC());

        props.put("replyToMail", MailingProviderFactory.getSessionLimitWarningMailReplyTo());

        props.put("subjectToMail", MailingProviderFactory.getSessionLimitWarningMailSubject());

        props.put("mailContent", MailingProviderFactory.getSessionLimitWarningMailContent());

        return Mailing.sendMail(props, fromMailId, fromDisplayName, fromMailPassword);
    }



    @Override
    public int sendSessionLimitReachedMail() throws MessagingException {
        // The session-limit-reached mail reads the factory's SessionLimitExceeded values.
        props.put("toMailIds", MailingProviderFactory.getSessionLimitExceededMailRecipients());

        props.put("ccMailIds", MailingProviderFactory.getSessionLimitExceededMailCC());

        props.put("bccMailIds", MailingProviderFactory.getSessionLimitExceededMailBCC());

        props.put("replyToMail", MailingProviderFactory.getSessionLimitExceededMailReplyTo());

        props.put("subjectToMail", MailingProviderFactory.getSessionLimitExceededMailSubject());

        props.put("mailContent", MailingProviderFactory.getSessionLimitExceededMailContent());

        return Mailing.sendMail(props, fromMailId, fromDisplayName, fromMailPassword);
    }

    /**
     * This methods currently does nothing
     */
    @Override
    public Message getReceivedMails() {
        return null;
    }
}
