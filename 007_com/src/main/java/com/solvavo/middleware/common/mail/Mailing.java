/*
 * Builds and sends one plain-text MIME message from keys a caller has put in a Properties object
 * and reports the outcome as an integer code instead of throwing. The same Properties supplies
 * both the JavaMail SMTP settings for the session and the message fields toMailIds, ccMailIds,
 * bccMailIds, replyToMail, subjectToMail and mailContent. Address lists may use commas, semicolons
 * or both as separators. The result is 0 on success, 1 for failed authentication, 2 when sending
 * to recipients fails, 3 when no transport provider is found, and 4 for any other failure.
 */
package com.solvavo.middleware.common.mail;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public final class Mailing {

    private static final Logger logger = Logger.getLogger(Mailing.class);

    /**
     * The Authenticator reads the password only when the transport asks for credentials, which
     * depends on mail.smtp.auth in props.
     */
    public static int sendMail(Properties props, final String fromMailId, final String fromDisplayName,
            final String fromMailPassword) {
        // Starts at 1, the failed-authentication code, and becomes 0 only after Transport.send
        // returns; every exception path sets its own code.
        int result = 1;
        Session session = null;
        try {

            // Session.getDefaultInstance keeps the first session it creates for the whole JVM, so
            // later calls get that same session with its original settings. The message fields, by
            // contrast, are read from props below on every call.
            session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(fromMailId,
                                    fromMailPassword);
                        }
                    });

            MimeMessage message = new MimeMessage(session);

            String toMailIds = props.getProperty("toMailIds");
            String ccMailIds = props.getProperty("ccMailIds");
            String bccMailIds = props.getProperty("bccMailIds");
            // Subject and body default to empty strings, so a missing key still gives setSubject
            // and setText a value.
            String subjectToMail = props.getProperty("subjectToMail", "");
            String mailContent = props.getProperty("mailContent", "");
            String replyToMail = props.getProperty("replyToMail");

            // If the user specified a from display name, it is prepended to
            // the from address
            if (fromDisplayName != null && !"".equals(fromDisplayName)) {
                // With a display name the address carries it as the personal name.
                message.setFrom(new InternetAddress(fromMailId, fromDisplayName));

            } else {
                message.setFrom(new InternetAddress(fromMailId));
            }
            // If the user specified reply to Email Id we will use that other wise, we will leave blank.
            if (replyToMail != null && !"".equals(replyToMail)) {

                if (replyToMail.indexOf(",") == -1
                        && replyToMail.indexOf(";") == -1) {
                    if (replyToMail.length() > 0) {
                        Address[] replyToAddress = new Address[1];
                        replyToAddress[0] = new InternetAddress(replyToMail);

                        message.setReplyTo(replyToAddress);
                    }
                } else {
                    String[] replyToIds = replyToMail.split(";|,");
                    Address[] replyToAddress = new Address[replyToIds.length];

                    for (int i = 0; i < replyToIds.length; i++) {

                        replyToAddress[i] = new InternetAddress(replyToIds[i]);
                    }

                    message.setReplyTo(replyToAddress);
                }
            }
            // Add toMailIds to the message

            if (toMailIds != null && !"".equals(toMailIds)) {
                // TO recipients use the same single-or-split rule as reply-to.
                if (toMailIds.indexOf(",") == -1 && toMailIds.indexOf(";") == -1) {
                    if (toMailIds.length() > 0) {
                        Address[] toAddress = new Address[1];
                        toAddress[0] = new InternetAddress(toMailIds);

                        message.addRecipients(Message.RecipientType.TO,
                                toAddress);
                    }
                } else {
                    String[] toIds = toMailIds.split(";|,");
                    Address[] toAddress = new Address[toIds.length];

                    for (int i = 0; i < toIds.length; i++) {

                        toAddress[i] = new InternetAddress(toIds[i]);
                    }

                    message.addRecipients(
                            Message.RecipientType.TO, toAddress);
                }
            }
            // Add ccMailIds to the message

            if (ccMailIds != null && !"".equals(ccMailIds)) {
                if (ccMailIds.length() > 0) {
                    if (ccMailIds.indexOf(",") == -1
                            && ccMailIds.indexOf(";") == -1) {
                        Address[] ccAddress = new Address[1];

                        // In the single-address case, the raw string goes to the String overload
                        // of addRecipients, which parses it as an address list itself; the split
                        // case builds each InternetAddress explicitly.
                        message.addRecipients(Message.RecipientType.CC,
                                ccMailIds);
                    } else {
                        String[] ccIds = ccMailIds.split(";|,");
                        Address[] ccAddress = new Address[ccIds.length];

                        for (int i = 0; i < ccIds.length; i++) {

                            ccAddress[i] = new InternetAddress(ccIds[i]);
                        }

                        message.addRecipients(Message.RecipientType.CC,
                                ccAddress);
                    }
                }
            }
            // Add bccMailIds to the message
            if (bccMailIds != null && !"".equals(bccMailIds)) {
                if (bccMailIds.length() > 0) {
                    if (bccMailIds.indexOf(",") == -1
                            && bccMailIds.indexOf(";") == -1) {
                        Address[] bccAddress = new Address[1];

                        // BCC follows the same single-or-split handling as CC, including the
                        // String overload for one address.
                        message.addRecipients(Message.RecipientType.BCC,
                                bccMailIds);
                    } else {
                        String[] bccIds = bccMailIds.split(";|,");
                        Address[] bccAddress = new Address[bccIds.length];

                        for (int i = 0; i < bccIds.length; i++) {

                            bccAddress[i] = new InternetAddress(bccIds[i]);
                        }

                        message.addRecipients(Message.RecipientType.BCC,
                                bccAddress);
                    }
                }
            }

            // Set Message Subject
            message.setSubject(subjectToMail);
            // Set message Content

            message.setText(mailContent);

            // Send message
            Transport.send(message);

            // Reached only if Transport.send returned without throwing.
            result = 0; // Email sent successfully.

        } catch (AuthenticationFailedException ex) {
            // Authentication failure keeps code 1. This catch and the next two handle subclasses
            // of MessagingException, so they must stay ahead of its catch, or the compiler rejects
            // them as unreachable.
            logger.error("Error while sending mail", ex);
            result = 1; // Authentication Failed
        } catch (NoSuchProviderException ex) {
            logger.error("Error while sending mail", ex);
            result = 3; // No mail transport found to connect mail server.
        } catch (SendFailedException ex) {
            // Transport.send throws this when the message could not be delivered to some or all of
            // its addresses.
            logger.error("Error while sending mail", ex);
            result = 2; // Recipients not found.
        } catch (MessagingException ex) {
            logger.error("Error while sending mail", ex);
            result = 4; // Failed due to undefined reasons.
        } catch (Exception e) {
            // Catches failures outside MessagingException, for example an
            // UnsupportedEncodingException from encoding the display name in the sender address,
            // and reports them as code 4 as well.
            logger.error("Error while sending mail", e);
            result = 4; // Failed due to undefined reasons.
        }

        // Every outcome is logged and returned as a code, so callers learn of failure only by
        // checking this value.
        return result;

    }

    private Mailing() {

        // Utility classes should NOT have a public or default constructor.

    }
}
