/*
 * Deletes ca.crt and ca.key in the working directory, then checks that the first export creates a
 * self-signed RSA CA with a PEM private key. It also checks that a second manager returns the same
 * path and leaves both files unchanged.
 */
package com.obdavex.sph.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

import com.obdavex.sph.config.AppConfig;

class CertManagerTest {

    @Test
    void createsSelfSignedCaOnFirstUseAndReusesIt() throws Exception {
        AppConfig cfg = AppConfig.load();
        Files.deleteIfExists(Path.of("ca.crt"));
        Files.deleteIfExists(Path.of("ca.key"));

        Path cert = new CertManager(cfg).exportCertificate();
        X509Certificate ca;
        try (InputStream in = Files.newInputStream(cert)) {
            ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // Verifying with the certificate's own public key proves that it is self-signed.
        ca.verify(ca.getPublicKey());
        assertEquals("RSA", ca.getPublicKey().getAlgorithm());
        // getBasicConstraints returns -1 for a certificate that is not a CA.
        assertTrue(ca.getBasicConstraints() >= 0);
        // Index 5 of the key usage array is keyCertSign.
        assertTrue(ca.getKeyUsage()[5], "keyCertSign");
        String key = Files.readString(cert.resolveSibling("ca.key"));
        assertTrue(key.contains("PRIVATE KEY"));

        String pem = Files.readString(cert);
        assertEquals(cert, new CertManager(cfg).exportCertificate());
        assertEquals(pem, Files.readString(cert));
        assertEquals(key, Files.readString(cert.resolveSibling("ca.key")));
    }
}
