/*
 * Turns PEM text into JCA certificates and private keys through Bouncy Castle's PEMParser, and
 * reads the expiry, dNS alternative names, issuer common name and subject organization of the
 * first certificate in a PEM string. The field readers all go through getRootCertificate, so they
 * depend on the first PEM object being a certificate. Other helpers split comma-separated domain
 * strings, group server-certificate aliases with their domains, classify certificates by
 * discriminator character and match aliases to a tenant. No state is kept between calls.
 */
package com.solvavo.middleware.utilities;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.X509TrustedCertificateBlock;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public final class CertificateUtil {

    private static final char DOMAIN_SEPERATOR_CHARACTER = ',';
    private static final Logger LOGGER = Logger.getLogger(CertificateUtil.class);

    /**
     * Splits on commas and trims each piece; StringUtils.split merges adjacent separators, so "
     * a.com ,,b.com" gives [a.com, b.com]. Null, empty or blank input yields a new empty list.
     */
    public static List<String> getDomainsAsList(String domains) {
        if (StringUtils.isNotBlank(domains)) {
            return Arrays.stream(StringUtils.split(domains, DOMAIN_SEPERATOR_CHARACTER)).map(String::trim)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * Reads PEM objects until the parser returns null, keeping plain and trusted certificate
     * blocks in input order and skipping anything else, such as keys; content with no certificate
     * gives an empty array.
     */
    public static Certificate[] getCertificates(String certContent) throws CertificateException, IOException {
        List<Certificate> certificates = new ArrayList<>();
        try (PEMParser pemParser = new PEMParser(new StringReader(certContent))) {
            Object certificate = null;
            while ((certificate = pemParser.readObject()) != null) {
                JcaX509CertificateConverter convertor = new JcaX509CertificateConverter()
                        .setProvider(new BouncyCastleProvider());
                if (certificate instanceof X509CertificateHolder) {
                    certificates.add(convertor.getCertificate((X509CertificateHolder) certificate));
                } else if (certificate instanceof X509TrustedCertificateBlock) {
                    certificates.add(convertor.getCertificate(
                            ((X509TrustedCertificateBlock) certificate).getCertificateHolder()));
                }
            }
        }
        return certificates.toArray(new Certificate[certificates.size()]);
    }

    /**
     * Only the first PEM object counts; if it is neither a certificate nor a trusted-certificate
     * block the result is null, even when a later certificate follows.
     */
    public static Certificate getRootCertificate(String certContent) throws IOException, CertificateException {
        try (PEMParser pemParser = new PEMParser(new StringReader(certContent))) {
            Object certificate = pemParser.readObject();
            if (certificate instanceof X509TrustedCertificateBlock) {
                certificate = ((X509TrustedCertificateBlock) certificate).getCertificateHolder();
            }
            return certificate instanceof X509CertificateHolder
                    ? new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
                            .getCertificate((X509CertificateHolder) certificate)
                    : null;
        }
    }

    /**
     * Certificates whose domain string is null or blank are left out. The multimap keeps a set per
     * alias, so a domain repeated for one alias is stored once, and two certificates with the same
     * alias merge their domains.
     */
    public static SetMultimap<String, String> getAliasDomainMapping(List<ServerCertificate> certs) {
        SetMultimap<String, String> aliasDomainMap = HashMultimap.create();
        certs.stream().filter(cert -> CollectionUtils.isNotEmpty(getDomainsAsList(cert.getDomains())))
                .forEach(cert -> aliasDomainMap.putAll(cert.getAlias(), getDomainsAsList(cert.getDomains())));
        return aliasDomainMap;
    }

    /**
     * Handles the first PEM object only: an encrypted key pair is decrypted with the stored
     * password, and an unencrypted key pair or PKCS#8 key info is converted directly. An encrypted
     * key pair with a blank password, empty input or any other object type leaves the result null;
     * parse errors go to MaskUtils.maskTrace with the certificate id and also give null.
     */
    public static PrivateKey getPrivateKey(ServerCertificate certDetails) {
        PrivateKey privateKey = null;
        try (PEMParser parser = new PEMParser(new StringReader(certDetails.getPrivatekeyContent()))) {
            Object object = parser.readObject();
            JcaPEMKeyConverter convertor = new JcaPEMKeyConverter();
            if (object instanceof PEMEncryptedKeyPair && isPrivateKeyPasswordProvided(certDetails)) {
                PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) object;
                PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder()
                        .setProvider(new BouncyCastleProvider())
                        .build(certDetails.getPrivatekeyPassword().toCharArray());
                privateKey = convertor.getKeyPair(encryptedKeyPair.decryptKeyPair(decProv)).getPrivate();
            } else if (object instanceof PEMKeyPair) {
                KeyPair keyPair = convertor.getKeyPair((PEMKeyPair) object);
                privateKey = keyPair.getPrivate();
            } else if (object instanceof PrivateKeyInfo) {
                privateKey = convertor.getPrivateKey((PrivateKeyInfo) object);
            }
        } catch (PEMException e) {
            MaskUtils.maskTrace("Error while Extracting PrivateKey from Pem file with id " + certDetails.getId(), e);
        } catch (IOException e) {
            MaskUtils.maskTrace("Error while parsing the Pem file with id " + certDetails.getId(), e);
        }
        return privateKey;
    }

    /**
     * Requires the first PEM object to be a certificate; the expiry is its notAfter instant as
     * epoch milliseconds.
     */
    public static Timestamp getExpiresOn(final String certificateContent)
            throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return new Timestamp(certificate.getNotAfter().getTime());
    }

    /**
     * Each alternative name is a two-element list of an Integer type code and a value; only type 2
     * entries are kept and joined with a comma and space, so dNS names a.com and b.com with an IP
     * entry between them give "a.com, b.com". A certificate without the extension returns null
     * from getSubjectAlternativeNames, which becomes an empty string.
     */
    public static String getSubjectDomains(final String certificateContent)
            throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        // subject alternative names of type 2 (dNSName)
        return Optional.ofNullable(certificate.getSubjectAlternativeNames()).map(Collection::stream)
                .orElseGet(Stream::empty)
                .filter(e -> ((Integer) e.get(0)).intValue() == 2)
                .map(e -> (String) e.get(1))
                .collect(Collectors.joining(", "));
    }

    public static String getIsuerCN(final String certificateContent) throws CertificateException, IOException {
        X500Name issuerPrinicipal = getCertificateHolder(certificateContent).getIssuer();
        return extractRDNValueAsString(issuerPrinicipal, BCStyle.CN);
    }

    public static String getSubjectOrganization(final String certificateContent)
            throws CertificateException, IOException {
        X500Name principal = getCertificateHolder(certificateContent).getSubject();
        return extractRDNValueAsString(principal, BCStyle.O);
    }

    /**
     * Re-encodes the JCA certificate into a Bouncy Castle holder so issuer and subject can be read
     * as X500Name values.
     */
    private static X509CertificateHolder getCertificateHolder(final String certificateContent)
            throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return new X509CertificateHolder(certificate.getEncoded());
    }

    /**
     * Takes the first RDN of the requested attribute type and the value of its first attribute;
     * when the name has no such RDN the result is the empty string, not null.
     */
    private static String extractRDNValueAsString(X500Name principal, ASN1ObjectIdentifier ansiObjID) {
        return ArrayUtils.isNotEmpty(principal.getRDNs(ansiObjID))
                && principal.getRDNs(ansiObjID)[0].getFirst() != null
                        ? IETFUtils.valueToString(principal.getRDNs(ansiObjID)[0].getFirst().getValue())
                        : StringUtils.EMPTY;
    }

    private static boolean isPrivateKeyPasswordProvided(ServerCertificate certDetails) {
        return StringUtils.isNotBlank(certDetails.getPrivatekeyPassword());
    }

    /**
     * Returns <code>true</code> if Certificate is TrustStore, else <code>false</code><br/>
     * 
     * <code>Note: TrustStore certificates will have Discriminator value as 'T' or 't'</code>
     * 
     * @param certDetails
     * @return boolean
     */
    public static boolean isTrustStoreCert(ServerCertificate certDetails) {
        return certDetails.getDiscriminator() == 't' || certDetails.getDiscriminator() == 'T';
    }

    /**
     * Whether the alias belongs to the tenant: it is the tenant id, or starts with the id and a
     * character that is no letter or digit, so tenant t1 does not own t10_x.
     */
    public static boolean isTenantAlias(String alias, String tenantIdentifier) {
        // For tenant t1, the alias t1-ssl passes because '-' is neither letter nor digit, and t1
        // itself passes on the length check; that check runs first, so charAt is only reached when
        // the alias is longer than the tenant id.
        return alias.startsWith(tenantIdentifier) && (alias.length() == tenantIdentifier.length()
                || !Character.isLetterOrDigit(alias.charAt(tenantIdentifier.length())));
    }

    /**
     * Returns <code>true</code> if Certificate is KeyStore, else <code>false</code><br/>
     * 
     * <code>Note: KeyStore certificates will have Discriminator value as 'K' or 'k'</code>
     * 
     * @param certDetails
     * @return boolean
     */
    public static boolean isKeyStoreCert(ServerCertificate certDetails) {
        return certDetails.getDiscriminator() == 'k' || certDetails.getDiscriminator() == 'K';
    }

    /**
     * A null, empty or whitespace-only keypass returns the default array itself, not a copy;
     * otherwise a new char array of the keypass is returned.
     */
    public static char[] getKeypassOrDefault(String keypass, char[] defaultKeyPass) {
        return StringUtils.isBlank(keypass) ? defaultKeyPass : keypass.toCharArray();
    }

    private CertificateUtil() {
    }
}
