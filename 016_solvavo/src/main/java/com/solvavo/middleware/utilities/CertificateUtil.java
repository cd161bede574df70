/*
 * Turns PEM text into Java security objects with BouncyCastle and reads details from certificates.
 * It can extract all certificates, the first certificate alone, or a private key. The expiry,
 * subject-alternative DNS names, issuer common name and subject organization helpers all go
 * through getRootCertificate, so they look only at the first PEM object. The remaining helpers
 * split comma-separated domain lists, group domains by certificate alias, classify stored
 * certificates by their discriminator character and choose a key password.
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
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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

    private static final Logger LOGGER = LogManager.getLogger(CertificateUtil.class);

    /**
     * "a.com, b.com" gives [a.com, b.com]. StringUtils.split drops empty tokens, so "a,,b" gives
     * two entries, and blank or null input gives an empty list.
     */
    public static List<String> getDomainsAsList(String domains) {
        if (StringUtils.isNotBlank(domains)) {
            return Arrays.stream(StringUtils.split(domains, DOMAIN_SEPERATOR_CHARACTER)).map(String::trim)
                    .collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * Reads every PEM object in turn. Plain and trusted certificate blocks are converted, any
     * other object such as a key is skipped, and text with no PEM objects gives an empty array.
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
     * Only the first PEM object is considered. Null is returned when that object is neither a
     * certificate nor a trusted-certificate block, and callers below cast and dereference
     * the result without checking.
     */
    public static Certificate getRootCertificate(String certContent) throws IOException, CertificateException {

        try (PEMParser pemParser = new PEMParser(new StringReader(certContent))) {
            Object certificate = pemParser.readObject();
            if (certificate instanceof X509TrustedCertificateBlock) {
                certificate = ((X509TrustedCertificateBlock) certificate).getCertificateHolder();
            }
            return certificate instanceof X509CertificateHolder ? new JcaX509CertificateConverter()
                    .setProvider(new BouncyCastleProvider()).getCertificate((X509CertificateHolder) certificate) : null;
        }
    }

    /**
     * Certificates with no domains are skipped. Several certificates sharing an alias merge their
     * domains, and the set keeps each alias-domain pair once: alias A with "a.com,b.com" plus
     * alias A with "b.com" gives A to {a.com, b.com}.
     */
    public static SetMultimap<String, String> getAliasDomainMapping(List<ServerCertificate> certs) {
        SetMultimap<String, String> aliasDomainMap = HashMultimap.create();

        certs.stream().filter(cert -> CollectionUtils.isNotEmpty(getDomainsAsList(cert.getDomains())))
                .forEach(cert -> aliasDomainMap.putAll(cert.getAlias(), getDomainsAsList(cert.getDomains())));

        return aliasDomainMap;
    }

    /**
     * Only the first PEM object is read. An encrypted key pair is decrypted with the stored
     * password; if no password is set it matches none of the branches and the result is null, as
     * it is for any other object type. Parse errors are logged through MaskUtils and also give
     * null, so callers must handle a null key.
     */
    public static PrivateKey getPrivateKey(ServerCertificate certDetails) {

        PrivateKey privateKey = null;
        try (PEMParser parser = new PEMParser(new StringReader(certDetails.getPrivatekeyContent()));) {

            Object object = parser.readObject();
            JcaPEMKeyConverter convertor = new JcaPEMKeyConverter();
            if (object instanceof PEMEncryptedKeyPair && isPrivateKeyPasswordProvided(certDetails)) {
                // Encrypted key - we will use provided password
                PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) object;
                PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder()
                        .setProvider(new BouncyCastleProvider())
                        .build(certDetails.getPrivatekeyPassword().toCharArray());
                privateKey = convertor.getKeyPair(encryptedKeyPair.decryptKeyPair(decProv)).getPrivate();
            } else if (object instanceof PEMKeyPair) {
                // Unencrypted key - no password needed
                KeyPair keyPair = convertor.getKeyPair((PEMKeyPair) object);
                privateKey = keyPair.getPrivate();
            } else if (object instanceof PrivateKeyInfo) {
                privateKey = convertor.getPrivateKey((PrivateKeyInfo) object);
            }
        } catch (PEMException e) {
            MaskUtils.maskTrace("Error while Extracting PrivateKey from Pem file with id " + certDetails.getId(), e,
                    LOGGER);
        } catch (IOException e) {
            MaskUtils.maskTrace("Error while parsing the Pem file with id " + certDetails.getId(), e, LOGGER);
        }

        return privateKey;
    }

    /**
     * The milliseconds from getNotAfter become the Timestamp, so the expiry keeps the
     * certificate's exact instant.
     */
    public static Timestamp getExpiresOn(String certificateContent) throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return new Timestamp(certificate.getNotAfter().getTime());
    }

    public static String getSubjectDomains(String certificateContent) throws CertificateException, IOException {

        // getSubjectAlternativeNames returns null when the extension is absent, which produces an
        // empty string. DNS names a.com and b.com give "a.com, b.com".
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);

        // Subject alternative name entries of type 2 are DNS names
        return Optional.ofNullable(certificate.getSubjectAlternativeNames()).map(Collection::stream).orElseGet(Stream::empty)
                .filter(e -> ((Integer) e.get(0)) == 2).map(e -> (String) e.get(1)).collect(Collectors.joining(", "));
    }

    /**
     * Returns the first CN value of the issuer name, or an empty string when the issuer has none.
     */
    public static String getIsuerCN(String certificateContent) throws CertificateException, IOException {
        X500Name issuerPrinicipal = CertificateUtil.getCertificateHolder(certificateContent).getIssuer();
        return CertificateUtil.extractRDNValueAsString(issuerPrinicipal, BCStyle.CN);
    }

    public static String getSubjectOrganization(String certificateContent) throws CertificateException, IOException {
        X500Name principal = CertificateUtil.getCertificateHolder(certificateContent).getSubject();
        return CertificateUtil.extractRDNValueAsString(principal, BCStyle.O);
    }

    /**
     * Re-parses the certificate's DER encoding into a BouncyCastle holder so that the X500Name of
     * the issuer and subject can be searched by attribute type.
     */
    private static X509CertificateHolder getCertificateHolder(String certificateContent) throws CertificateException, IOException {
        X509Certificate certificate = (X509Certificate) getRootCertificate(certificateContent);
        return new X509CertificateHolder(certificate.getEncoded());
    }

    /**
     * Takes the first RDN of the given type and its first attribute, so the remaining values of a
     * multi-valued RDN are ignored. IETFUtils turns the ASN.1 value into text.
     */
    private static String extractRDNValueAsString(X500Name principal, ASN1ObjectIdentifier ansiObjID) {
        return (ArrayUtils.isNotEmpty(principal.getRDNs(ansiObjID)) && principal.getRDNs(ansiObjID)[0].getFirst() != null)
                ? IETFUtils.valueToString(principal.getRDNs(ansiObjID)[0].getFirst().getValue()) : "";
    }

    private static boolean isPrivateKeyPasswordProvided(ServerCertificate certDetails) {
        return StringUtils.isNotBlank(certDetails.getPrivatekeyPassword());

    }

    /**
     * Only 't' or 'T' counts. A discriminator that matches neither this check nor isKeyStoreCert
     * leaves the certificate in neither group.
     */
    public static boolean isTrustStoreCert(ServerCertificate certDetails) {

        return certDetails.getDiscriminator() == 't' || certDetails.getDiscriminator() == 'T';

    }

    public static boolean isKeyStoreCert(ServerCertificate certDetails) {

        return certDetails.getDiscriminator() == 'k' || certDetails.getDiscriminator() == 'K';

    }

    /**
     * A blank or null keypass returns the given default array itself, not a copy.
     */
    public static char[] getKeypassOrDefault(String keypass, char[] defaultKeyPass) {

        return StringUtils.isBlank(keypass) ? defaultKeyPass : keypass.toCharArray();
    }

    private CertificateUtil() {

    }

}
