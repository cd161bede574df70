/*
 * Holds process-wide mail settings as static fields and exposes them through static getters and
 * setters, so every caller reads and writes the same values whether or not it goes through the
 * singleton instance. The settings form four groups with identical shape: recipients, CC, BCC,
 * reply-to, subject and content. A separate static field holds a MailingProvider that is created
 * by reflection from a class name passed to setMailingProvider. Nothing is validated or defaulted,
 * so each value stays null until its setter is called, and a later set simply replaces the earlier
 * value.
 */
package com.solvavo.middleware.common.mail;

import com.wellato.mobilefabric.util.ReflectionUtils;

/**
 * Keeps all of its state in static fields, so the single instance returned by getInstance carries
 * no data of its own and is only a handle to the class.
 */
public class MailingProviderFactory {

    /**
     * Created eagerly when the class is initialised, so getInstance never returns null and needs
     * no locking.
     */
    private final static MailingProviderFactory ourInstance = new MailingProviderFactory();

    /**
     * Stays null until setMailingProvider succeeds, and is replaced on each later successful call.
     */
    static MailingProvider mailingProvider;

    /**
     * Each field in this group, like the three groups below, is package-private, so code in the
     * same package can assign it directly without going through the setter.
     */
    static String licenceExpiryWarningMailRecipients;
    static String licenceExpiryWarningMailCC;
    static String licenceExpiryWarningMailBCC;
    static String licenceExpiryWarningMailReplyTo;
    static String licenceExpiryWarningMailSubject;
    static String licenceExpiryWarningMailContent;

    /**
     * Same six settings as the group above, read and written only through their own getter and
     * setter pair.
     */
    static String licenceExpiredMailRecipients;
    static String licenceExpiredMailCC;
    static String licenceExpiredMailBCC;
    static String licenceExpiredMailReplyTo;
    static String licenceExpiredMailSubject;
    static String licenceExpiredMailContent;

    /**
     * Same six settings again, set independently of the licence groups.
     */
    static String sessionLimitWarningMailRecipients;
    static String sessionLimitWarningMailCC;
    static String sessionLimitWarningMailBCC;
    static String sessionLimitWarningMailReplyTo;
    static String sessionLimitWarningMailSubject;
    static String sessionLimitWarningMailContent;

    /**
     * The last of the four groups, with the same six settings and the same null-until-set
     * behaviour.
     */
    static String sessionLimitExceededMailRecipients;
    static String sessionLimitExceededMailCC;
    static String sessionLimitExceededMailBCC;
    static String sessionLimitExceededMailReplyTo;
    static String sessionLimitExceededMailSubject;
    static String sessionLimitExceededMailContent;

    /**
     * Returns the eagerly created instance, which is the same object on every call.
     */
    public static MailingProviderFactory getInstance() {
        return ourInstance;
    }

    /**
     * Private so that no second instance can be created from outside the class.
     */
    private MailingProviderFactory() {
    }

    /**
     * Returns whatever was last set, or null if the setter was never called.
     */
    public static String getLicenceExpiryWarningMailReplyTo() {
        return licenceExpiryWarningMailReplyTo;
    }

    /**
     * Stores the argument as-is, with no check for null, empty text or address format.
     */
    public static void setLicenceExpiryWarningMailReplyTo(String licenceExpiryWarningMailReplyTo) {
        MailingProviderFactory.licenceExpiryWarningMailReplyTo = licenceExpiryWarningMailReplyTo;
    }

    public static String getLicenceExpiredMailReplyTo() {
        return licenceExpiredMailReplyTo;
    }

    public static void setLicenceExpiredMailReplyTo(String licenceExpiredMailReplyTo) {
        MailingProviderFactory.licenceExpiredMailReplyTo = licenceExpiredMailReplyTo;
    }

    public static String getSessionLimitWarningMailReplyTo() {
        return sessionLimitWarningMailReplyTo;
    }

    public static void setSessionLimitWarningMailReplyTo(String sessionLimitWarningMailReplyTo) {
        MailingProviderFactory.sessionLimitWarningMailReplyTo = sessionLimitWarningMailReplyTo;
    }

    public static String getSessionLimitExceededMailReplyTo() {
        return sessionLimitExceededMailReplyTo;
    }

    public static void setSessionLimitExceededMailReplyTo(String sessionLimitExceededMailReplyTo) {
        MailingProviderFactory.sessionLimitExceededMailReplyTo = sessionLimitExceededMailReplyTo;
    }

    /**
     * Returns the stored string unchanged, so any splitting of several addresses is left to the
     * reader of this value.
     */
    public static String getLicenceExpiryWarningMailRecipients() {
        return licenceExpiryWarningMailRecipients;
    }

    public static void setLicenceExpiryWarningMailRecipients(String licenceExpiryWarningMailRecipients) {
        MailingProviderFactory.licenceExpiryWarningMailRecipients = licenceExpiryWarningMailRecipients;
    }

    public static String getLicenceExpiryWarningMailCC() {
        return licenceExpiryWarningMailCC;
    }

    public static void setLicenceExpiryWarningMailCC(String licenceExpiryWarningMailCC) {
        MailingProviderFactory.licenceExpiryWarningMailCC = licenceExpiryWarningMailCC;
    }

    public static String getLicenceExpiryWarningMailBCC() {
        return licenceExpiryWarningMailBCC;
    }

    public static void setLicenceExpiryWarningMailBCC(String licenceExpiryWarningMailBCC) {
        MailingProviderFactory.licenceExpiryWarningMailBCC = licenceExpiryWarningMailBCC;
    }

    public static String getLicenceExpiryWarningMailSubject() {
        return licenceExpiryWarningMailSubject;
    }

    public static void setLicenceExpiryWarningMailSubject(String licenceExpiryWarningMailSubject) {
        MailingProviderFactory.licenceExpiryWarningMailSubject = licenceExpiryWarningMailSubject;
    }

    public static String getLicenceExpiryWarningMailContent() {
        return licenceExpiryWarningMailContent;
    }

    public static void setLicenceExpiryWarningMailContent(String licenceExpiryWarningMailContent) {
        MailingProviderFactory.licenceExpiryWarningMailContent = licenceExpiryWarningMailContent;
    }

    public static String getLicenceExpiredMailRecipients() {
        return licenceExpiredMailRecipients;
    }

    public static void setLicenceExpiredMailRecipients(String licenceExpiredMailRecipients) {
        MailingProviderFactory.licenceExpiredMailRecipients = licenceExpiredMailRecipients;
    }

    public static String getLicenceExpiredMailCC() {
        return licenceExpiredMailCC;
    }

    public static void setLicenceExpiredMailCC(String licenceExpiredMailCC) {
        MailingProviderFactory.licenceExpiredMailCC = licenceExpiredMailCC;
    }

    public static String getLicenceExpiredMailBCC() {
        return licenceExpiredMailBCC;
    }

    public static void setLicenceExpiredMailBCC(String licenceExpiredMailBCC) {
        MailingProviderFactory.licenceExpiredMailBCC = licenceExpiredMailBCC;
    }

    public static String getLicenceExpiredMailSubject() {
        return licenceExpiredMailSubject;
    }

    public static void setLicenceExpiredMailSubject(String licenceExpiredMailSubject) {
        MailingProviderFactory.licenceExpiredMailSubject = licenceExpiredMailSubject;
    }

    public static String getLicenceExpiredMailContent() {
        return licenceExpiredMailContent;
    }

    public static void setLicenceExpiredMailContent(String licenceExpiredMailContent) {
        MailingProviderFactory.licenceExpiredMailContent = licenceExpiredMailContent;
    }

    public static String getSessionLimitWarningMailRecipients() {
        return sessionLimitWarningMailRecipients;
    }

    public static void setSessionLimitWarningMailRecipients(String sessionLimitWarningMailRecipients) {
        MailingProviderFactory.sessionLimitWarningMailRecipients = sessionLimitWarningMailRecipients;
    }

    public static String getSessionLimitWarningMailCC() {
        return sessionLimitWarningMailCC;
    }

    public static void setSessionLimitWarningMailCC(String sessionLimitWarningMailCC) {
        MailingProviderFactory.sessionLimitWarningMailCC = sessionLimitWarningMailCC;
    }

    public static String getSessionLimitWarningMailBCC() {
        return sessionLimitWarningMailBCC;
    }

    public static void setSessionLimitWarningMailBCC(String sessionLimitWarningMailBCC) {
        MailingProviderFactory.sessionLimitWarningMailBCC = sessionLimitWarningMailBCC;
    }

    public static String getSessionLimitWarningMailSubject() {
        return sessionLimitWarningMailSubject;
    }

    public static void setSessionLimitWarningMailSubject(String sessionLimitWarningMailSubject) {
        MailingProviderFactory.sessionLimitWarningMailSubject = sessionLimitWarningMailSubject;
    }

    public static String getSessionLimitWarningMailContent() {
        return sessionLimitWarningMailContent;
    }

    public static void setSessionLimitWarningMailContent(String sessionLimitWarningMailContent) {
        MailingProviderFactory.sessionLimitWarningMailContent = sessionLimitWarningMailContent;
    }

    public static String getSessionLimitExceededMailRecipients() {
        return sessionLimitExceededMailRecipients;
    }

    public static void setSessionLimitExceededMailRecipients(String sessionLimitExceededMailRecipients) {
        MailingProviderFactory.sessionLimitExceededMailRecipients = sessionLimitExceededMailRecipients;
    }

    public static String getSessionLimitExceededMailCC() {
        return sessionLimitExceededMailCC;
    }

    public static void setSessionLimitExceededMailCC(String sessionLimitExceededMailCC) {
        MailingProviderFactory.sessionLimitExceededMailCC = sessionLimitExceededMailCC;
    }

    public static String getSessionLimitExceededMailBCC() {
        return sessionLimitExceededMailBCC;
    }

    public static void setSessionLimitExceededMailBCC(String sessionLimitExceededMailBCC) {
        MailingProviderFactory.sessionLimitExceededMailBCC = sessionLimitExceededMailBCC;
    }

    public static String getSessionLimitExceededMailSubject() {
        return sessionLimitExceededMailSubject;
    }

    public static void setSessionLimitExceededMailSubject(String sessionLimitExceededMailSubject) {
        MailingProviderFactory.sessionLimitExceededMailSubject = sessionLimitExceededMailSubject;
    }

    public static String getSessionLimitExceededMailContent() {
        return sessionLimitExceededMailContent;
    }

    public static void setSessionLimitExceededMailContent(String sessionLimitExceededMailContent) {
        MailingProviderFactory.sessionLimitExceededMailContent = sessionLimitExceededMailContent;
    }

    /**
     * Returns null until setMailingProvider has been called and its cast has succeeded.
     */
    public static MailingProvider getMailingProvider() {
        return mailingProvider;
    }

    /**
     * Asks ReflectionUtils for a new instance of the named class and casts it to MailingProvider;
     * if the created object is of another type, the cast throws ClassCastException before the
     * assignment, so the provider set earlier is kept.
     */
    public static void setMailingProvider(String mailingProviderImpl) {
        mailingProvider = (MailingProvider) ReflectionUtils.newInstanceQuietly(mailingProviderImpl);
    }
}
