/*
 * Loads a keystore and reports on its certificates as text: expired ones, ones expiring within
 * thirty days, chosen aliases, all certificates, and the keystore's size, provider and type.
 * loadCerts must run first, because it fills the shared keystore, certificate list, alias array
 * and path that the getters read. Getters return a String or, on error, a logged
 * DiagnosisException rather than throwing. getCertInfo formats a single certificate for the
 * listing methods.
 */
package com.solvavo.middleware.diagnosis.feature.utility;

import com.wellato.mobilefabric.temenos.Logger;
import com.solvavo.middleware.diagnosis.DiagnosisException;
import com.solvavo.middleware.diagnosis.DiagnosisLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class SecurityFeatureUtility {
	private static final Logger LOGGER = DiagnosisLogger.getInstance();
	/**
	 * Counted in days, because it is added with Calendar.DATE rather than as a calendar month.
	 */
	private static final int NEXT_MONTH=30;
	/**
	 * Each loadCerts call appends to this list without clearing it, so loading the same keystore
	 * twice lists every certificate twice.
	 */
	private static List<X509Certificate> certs = new ArrayList<>();
	private static KeyStore keystore;
	private static String[] aliasOfCertsToFetchInfo;
	private static String keyStorePath;
	
	public static void loadCerts(String keystorePath,String keystorePassword,String[] alias) {

		FileInputStream fileInputStream = null;
		// The alias array and path are stored before the file is opened, so getContext reports the
		// path even when loading fails.
		aliasOfCertsToFetchInfo = alias;
		keyStorePath = keystorePath;
		try {
			fileInputStream = new FileInputStream(keystorePath);


			// The default type comes from the JVM's keystore.type security property.
			keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(fileInputStream,  keystorePassword.toCharArray());
			Enumeration<String> aliases = keystore.aliases();

			X509Certificate cert;
			while (aliases.hasMoreElements()) {
				cert = (X509Certificate)keystore.getCertificate(aliases.nextElement());
				// Every alias is collected, whatever its entry kind, in the order the keystore
				// enumerates them.
				certs.add(cert);
			}

		} catch (FileNotFoundException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);

		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					LOGGER.E().errorLog(Logger.T, "{}", e);
				}
			}
		}

	}

	public static Object getExpiredCerts() {

		List<String> expiredCerts = new ArrayList<String>();

		// If nothing was loaded, the list is empty and the result is "[]".
		for(X509Certificate cert : certs) {

			try {
				// checkValidity compares against the current time, so certificates that are not
				// yet valid also land in this branch and are listed with their end date.
				cert.checkValidity();
			}catch (CertificateExpiredException | CertificateNotYetValidException e) {

				String expiredCert = "";

				try {
					expiredCert =	expiredCert.concat(" Issuer : " + cert.getIssuerX500Principal().getName())
							.concat(" SerialNumber : "  + cert.getSerialNumber())
							.concat(" ExpiredDate : " + cert.getNotAfter().toString() );

					expiredCerts.add(expiredCert);

				}catch (Exception ex) {
					LOGGER.E().errorLog(Logger.T, "{}", e);
					return new DiagnosisException(ex.getMessage());
				}



			}catch (Exception ex) {
				LOGGER.E().errorLog(Logger.T, "{}", ex);
				return new DiagnosisException(ex.getMessage());
			}
		}


		return  expiredCerts.toString();

	}

	public static Object getKeyStoreSize() {
		try {
			// Before a successful load, keystore is null or unloaded, and the error is returned
			// through the catch.
			return String.valueOf(keystore.size());
		}catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			return new DiagnosisException(e.getMessage());

		}

	}

	public static Object getKeyStoreProvider() {
		try {
			return String.valueOf(keystore.getProvider().getName());
		}catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			return new DiagnosisException(e.getMessage());
		}

	}

	public static Object getKeyStoreType() {
		try {
			return keystore.getType();
		}catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			return new DiagnosisException(e.getMessage());
		}
	}

	public static Object getAllCertificatesInfo() {

		List<String> certsInfo = new ArrayList<String>();
		try {

			String certInfo;

			for(X509Certificate cert : certs) {		

				certInfo = getCertInfo(cert);

				certsInfo.add(certInfo);
			}
		}catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);
			return new DiagnosisException(e.getMessage());
		}
		return certsInfo.toString();
	}

	public static Object getCertsExpiringInMonth() {

		List<String> certsInfo = new ArrayList<String>();

		try {

			Date expiresAt;

			Calendar c;
			Date afterMonth;
			String certInfo;
			for(X509Certificate cert : certs) {

				expiresAt = cert.getNotAfter();
				c = Calendar.getInstance();
				c.setTime(new Date());
				c.add(Calendar.DATE, NEXT_MONTH);
				afterMonth = c.getTime();
				// The limit is today plus 30 days. For a certificate expiring in 10 days, the
				// limit is not before the expiry, so it is listed; one expiring in 45 days is
				// skipped. Already expired certificates are always listed.
				if(!afterMonth.before(expiresAt)) {
					certInfo = getCertInfo(cert);

					certsInfo.add(certInfo);
				}


			}
		}catch(Exception e) {
			LOGGER.E().errorLog(Logger.T, "{}", e);

			return new DiagnosisException(e.getMessage());
		}

		return certsInfo.toString();

	}


	public static Object getSpecificCertInfo() {

		List<String> certsInfo = new ArrayList<String>();


		// A null alias array gives "[]".
		if(Objects.isNull(aliasOfCertsToFetchInfo)) {
			return  certsInfo.toString();
		}


		try {

			X509Certificate cert;
			String certInfo;


			for (String alias : aliasOfCertsToFetchInfo) {

				// An unknown alias yields null, so getCertInfo throws, and the whole call returns
				// a DiagnosisException instead of a partial list.
				cert=(X509Certificate) keystore.getCertificate(alias);

				certInfo=getCertInfo(cert);

				certsInfo.add(certInfo);
			}

			return  certsInfo.toString();

		} catch(Exception e) {

			LOGGER.E().errorLog(Logger.T, "{}", e);


			return new DiagnosisException(e.getMessage());

		}

	}
	
	/**
	 * The path is null until loadCerts runs.
	 */
	public static Map<String, String> getContext(){
		Map<String,String> context = new HashMap<>();
		context.put("security_keystore_path", keyStorePath);
		return context;
	} 

	/**
	 * Returns one line of fields; IsValid is false both for expired certificates and for
	 * certificates that are not yet valid.
	 */
	private static String getCertInfo(X509Certificate cert) {
		String certInfo = "";
		String issuer = cert.getIssuerX500Principal().getName();
		String expiresAt = cert.getNotAfter().toString();
		String issuedAt = cert.getNotBefore().toString();
		String certType = cert.getType();
		String certVersion = cert.getVersion() + "";
		String isValid = "true";

		try {
			cert.checkValidity();
		}catch(CertificateExpiredException | CertificateNotYetValidException e){
			isValid = "false";
		}

		certInfo=certInfo.concat(" Issuer : " + issuer).concat(" ExpiresAt : "  + expiresAt).concat(" IssuedAt : " + issuedAt).concat(" CertType : " + certType).concat(" CertVersion : " + certVersion).concat(" IsValid : " + isValid);

		return certInfo;

	}

	private SecurityFeatureUtility() {
	}

}
