package com.solvavo.middleware.common.mail;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Sends the server's notification mails (licence expiry and session limit warnings to the
 * configured administrators, or any mail); each send returns a status of the sending.
 * MailingProviderFactory creates the configured implementation.
 */
public interface MailingProvider {

    int sendMail(String toMailIDs, String subject, String message) throws MessagingException;

    int sendLicenceExpiryWarningMail() throws MessagingException;

    int sendLicenceExpiredMail() throws MessagingException;

    int sendSessionLimitWarningMail() throws MessagingException;

    int sendSessionLimitReachedMail() throws MessagingException;

    Message getReceivedMails();
}
