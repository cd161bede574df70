/*
 * Turns PEM text into Java certificates and private keys with Bouncy Castle, reads fields (expiry,
 * DNS alternative names, issuer CN, subject O) from the first certificate in a PEM string, and
 * groups ServerCertificate records by alias with their comma-separated domains. Every field reader
 * starts from getRootCertificate, which looks only at the first PEM object. getCertificateHolder
 * re-encodes that certificate into a Bouncy Castle holder so X500 names can be queried by
 * attribute OID. Private keys may be plain key pairs, PKCS#8 key info, or encrypted pairs
 * decrypted with the record's password.
 */
package com.solvavo.middleware.utilities;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.wellato.middleware.dbcommons.entity.ServerCertificate;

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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.GeneralName;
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
    private static final Logger LOGGER = LogManager.getLogger(CertificateUtil.class);

    /**
     * Splits on commas and trims each part, so " a.com, b.com " gives ["a.com", "b.com"];
     * StringUtils.split treats adjacent commas as one, so "a,,b" gives two entries. Null or blank
     * input gives an empty mutable list.
     */
    public static List<String> getDomainsAsList(String domains) {
        if (StringUtils.isNotBlank(domains)) {
            return Arrays.stream(StringUtils.split(domains, DOMAIN_SEPERATOR_CHARACTER)).map(String::trim).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * Reads PEM objects in order until the parser returns null; only plain certificates and
     * trusted certificate blocks are converted, so keys or other objects in the same text are
     * skipped. Empty content gives an empty array.
     */
    public static Certificate[] getCertificates(String certContent) throws CertificateException, IOException {
        List<Certificate> certificates = new ArrayList<>();
        try (PEMParser pemParser = new PEMParser(new StringReader(certContent))) {
            Object certificate = null;
            while ((certificate = pemParser.readObject()) != null) {
                JcaX509CertificateConverter convertor = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider());
                if (certificate instanceof X509CertificateHolder) {
                    certificates.add(convertor.getCertificate((X509CertificateHolder) certificate));
                } else if (certificate instanceof X509TrustedCertificateBlock) {
                    certificates.add(convertor.getCertificate(((X509TrustedCertificateBlock) certificate).getCertificateHolder()));
                }
            }
        }
        return certificates.toArray(new Certificate[certificates.size()]);
    }

    /**
     * Looks only at the first PEM object and returns null when it is not a plain
     * X509CertificateHolder, which includes empty input and trusted certificate blocks.
     */
    public static Certificate getRootCertificate(String certContent) throws IOException, CertificateException {
        try (PEMParser pemParser = new PEMParser(new StringReader(certContent))) {
            Object certificate = pemParser.readObject();
            return certificate instanceof X509CertificateHolder
                    ? new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate((X509CertificateHolder) certificate)
                    : null;
        }
    }

    /**
     * Records with blank domains are skipped; the set multimap merges duplicates per alias, so
     * alias "x" with domains "a,b" and another "x" with "b" gives x → {a, b}.
     */
    public static SetMultimap<String, String> getAliasDomainMapping(List<ServerCertificate> certs) {
        SetMultimap<String, String> aliasDomainMap = HashMultimap.create();
        certs.stream().filter(cert -> CollectionUtils.isNotEmpty(getDomainsAsList(cert.getDomains())))
                .forEach(cert -> aliasDomainMap.putAll(cert.getAlias(), getDomainsAsList(cert.getDomains())));
        return aliasDomainMap;
    }

    /**
     * Returns null instead of throwing when the first object is no recognised key type or when
     * parsing or decryption fails; failures are logged through MaskUtils with the record id.
     */
    public static PrivateKey getPrivateKey(ServerCertificate certDetails) {
        PrivateKey privateKey = null;
        try (PEMParser parser = new PEMParser(new StringReader(certDetails.getPrivatekeyContent()));) {
            Object object = parser.readObject();
            JcaPEMKeyConverter convertor = new JcaPEMKeyConverter();
            // An encrypted pair with a blank password matches none of the branches, so the result
            // stays null.
            if (object instanceof PEMEncryptedKeyPair && isPrivateKeyPasswordProvided(certDetails)) {
                PEMEncryptedKeyPair encryptedKeyPair = ((PEMEncryptedKeyPair) object);
                PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
                        .build(certDetails.getPrivatekeyPassword().toCharArray());
                privateKey = convertor.getKeyPair(encryptedKeyPair.decryptKeyPair(decProv)).getPrivate();
            } else if (object instanceof PEMKeyPair) {
                KeyPair keyPair = convertor.getKeyPair((PEMKeyPair) object);
                privateKey = keyPair.getPrivate();
            } else if (object instanceof PrivateKeyInfo) {
                privateKey = convertor.getPrivateKey((PrivateKeyInfo) object);
            }
        } catch (PEMException e) {
            MaskUtils.maskTrace("Error while Extracting PrivateKey from Pem file with id " + certDetails.getId(), e, LOGGER);
        } catch (IOException e) {
            MaskUtils.maskTrace("Error while parsing the Pem file with id " + certDetails.getId(), e, LOGGER);
        }
        return privateKey;
    }

    public static Timestamp getExpiresOn(String certificateContent) throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return new Timestamp(certificate.getNotAfter().getTime());
    }

    /**
     * Each alternative name is a list of [Integer type, value]; only dNSName entries are kept and
     * joined with ", ", e.g. "a.com, b.com", which getDomainsAsList can split back. A certificate
     * without the extension yields an empty string.
     */
    public static String getSubjectDomains(String certificateContent) throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return Optional.ofNullable(certificate.getSubjectAlternativeNames()).map(Collection::stream).orElseGet(Stream::empty)
                .filter(e -> ((Integer) e.get(0)).intValue() == GeneralName.dNSName).map(e -> (String) e.get(1)).collect(Collectors.joining(", "));
    }

    public static String getIsuerCN(String certificateContent) throws CertificateException, IOException {
        X500Name issuerPrinicipal = getCertificateHolder(certificateContent).getIssuer();
        return extractRDNValueAsString(issuerPrinicipal, BCStyle.CN);
    }

    public static String getSubjectOrganization(String certificateContent) throws CertificateException, IOException {
        X500Name principal = getCertificateHolder(certificateContent).getSubject();
        return extractRDNValueAsString(principal, BCStyle.O);
    }

    /**
     * The JCA certificate is re-encoded to DER so that Bouncy Castle can expose issuer and subject
     * as X500Name.
     */
    private static X509CertificateHolder getCertificateHolder(String certificateContent) throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return new X509CertificateHolder(certificate.getEncoded());
    }

    /**
     * Uses the first value of the first RDN carrying the given OID, so in a multi-valued RDN only
     * the first attribute is read; an absent attribute gives an empty string.
     */
    private static String extractRDNValueAsString(X500Name principal, ASN1ObjectIdentifier ansiObjID) {
        return ArrayUtils.isNotEmpty(principal.getRDNs(ansiObjID)) && (principal.getRDNs(ansiObjID)[0].getFirst() != null)
                ? IETFUtils.valueToString(principal.getRDNs(ansiObjID)[0].getFirst().getValue())
                : "";
    }

    private static boolean isPrivateKeyPasswordProvided(ServerCertificate certDetails) {
        return StringUtils.isNotBlank(certDetails.getPrivatekeyPassword());
    }

    /**
     * Matches the discriminator without regard to case; any character other than t or k is neither
     * a trust-store nor a key-store cert.
     */
    public static boolean isTrustStoreCert(ServerCertificate certDetails) {
        return certDetails.getDiscriminator() == 't' || certDetails.getDiscriminator() == 'T';
    }

    public static boolean isKeyStoreCert(ServerCertificate certDetails) {
        return certDetails.getDiscriminator() == 'k' || certDetails.getDiscriminator() == 'K';
    }

    /**
     * A blank keypass returns the given default array itself, not a copy.
     */
    public static char[] getKeypassOrDefault(String keypass, char[] defaultKeyPass) {
        return StringUtils.isBlank(keypass) ? defaultKeyPass : keypass.toCharArray();
    }

    private CertificateUtil() {
        // Private Constructor
    }
}
