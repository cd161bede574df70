package com.solvavo.middleware.common;

import static org.junit.Assert.assertFalse;

import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.MapConfiguration;
import org.junit.After;
import org.junit.Test;

/**
 * Licence, old generation: the licence check stays in force. With the licence library of this
 * build (a stand-in that verifies no licence) a licence file is refused, and the timer task turns the
 * listener's gate off even when it was on before.
 */
public class LicenseCheckTaskTest {

    private final boolean validBefore = MiddlewareValidationListener.isValidLicense();
    private File licenseFile;

    @After
    public void cleanUp() throws Exception {
        ConfigUtility.setMiddlewareConfiguration(null);
        MiddlewareValidationListener.setValidLicense(validBefore);
        if (licenseFile != null) {
            Files.deleteIfExists(licenseFile.toPath());
        }
    }

    /** A licence file of the current format: the library refuses it, so the gate is closed. */
    @Test
    public void licenceFileIsRefusedAndTheGateCloses() throws Exception {
        useLicenseFile(".lic");
        assertFalse(LicenseCheckTask.validateLicense());

        MiddlewareValidationListener.setValidLicense(true);
        new LicenseCheckTask().run();
        assertFalse(MiddlewareValidationListener.isValidLicense());
    }

    /** An old-format licence file with no public key to read it is not valid either. */
    @Test
    public void oldLicenceFileWithoutPublicKeyIsNotValid() throws Exception {
        useLicenseFile(".txt");
        assertFalse(LicenseCheckTask.validateLicense());
    }

    private void useLicenseFile(String extension) throws Exception {
        licenseFile = File.createTempFile("license", extension);
        Files.write(licenseFile.toPath(), "app.id=x\n".getBytes(StandardCharsets.UTF_8));
        // Distinct times: the task validates again only a file whose time differs from the last one read.
        licenseFile.setLastModified(".txt".equals(extension) ? 1100000000000L : 1000000000000L);
        Map<String, Object> settings = new HashMap<>();
        settings.put("license.file.path", licenseFile.getPath());
        settings.put("pubkey.file.path", new File(licenseFile.getParentFile(), "no-such-key.pub").getPath());
        CompositeConfiguration config = new CompositeConfiguration();
        config.addConfiguration(new MapConfiguration(settings));
        ConfigUtility.setMiddlewareConfiguration(config);
    }
}
