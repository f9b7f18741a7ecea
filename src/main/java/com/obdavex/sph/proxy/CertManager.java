/*
 * Creates and reuses a self-signed RSA CA certificate in PEM form, with its private key stored in
 * a .key file beside it. exportCertificate returns the existing pair when both files exist;
 * otherwise it generates a new key pair and certificate and writes both files. The method is
 * synchronized, so two callers in one process cannot generate different pairs at the same time.
 */
package com.obdavex.sph.proxy;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obdavex.sph.config.AppConfig;

/** CA 证书管理：首次使用时生成自签名 CA（PEM），私钥存于证书旁，之后复用。 */
public class CertManager {

    private static final Logger log = LoggerFactory.getLogger(CertManager.class);

    private final AppConfig config;

    public CertManager(AppConfig config) {
        this.config = config;
    }

    /** 返回 CA 证书文件（绝对路径），不存在则生成；失败时返回 null。 */
    public synchronized Path exportCertificate() {
        Path cert = Path.of(config.getCertFile()).toAbsolutePath();
        // ca.crt → ca.key
        Path key = cert.resolveSibling(cert.getFileName().toString().replaceFirst("\\.[^.]*$", "") + ".key");
        // Both files must be present. If either one is missing, a fresh pair is generated and both
        // files are overwritten, which keeps the certificate and key matched.
        if (Files.exists(cert) && Files.exists(key)) {
            return cert;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=" + AppConfig.APP_NAME + " CA");
            Instant now = Instant.now();
            // Issuer and subject are the same name, which makes the certificate self-signed. The
            // serial number is the current epoch milliseconds, and validity runs from one day
            // before now to 3650 days after now.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now.toEpochMilli()), Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(Duration.ofDays(3650))), name, pair.getPublic());
            // Both extensions are marked critical: the certificate is a CA, and its key may only
            // sign certificates and CRLs.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            Files.createDirectories(cert.getParent());
            // The key is written before the certificate, so a failure between the two writes
            // leaves no certificate, and the next call regenerates both files.
            writePem(key, pair.getPrivate());
            writePem(cert, builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
            log.info("已生成 CA 证书: {}", cert);
            return cert;
        } catch (Exception e) {
            log.error("生成 CA 证书失败", e);
            return null;
        }
    }

    private static void writePem(Path path, Object object) throws IOException {
        try (Writer out = Files.newBufferedWriter(path); JcaPEMWriter pem = new JcaPEMWriter(out)) {
            pem.writeObject(object);
        }
    }
}
