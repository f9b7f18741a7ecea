/*
 * Tests AppConfig against real files. The first test uses the working directory: a missing
 * config.yaml is created from the bundled defaults, a partial user file overrides only its own
 * keys, and write followed by load round-trips changes. The second test points user.home at a
 * temporary folder to check loadForObdavex's per-user file and its argument overrides.
 */
package com.obdavex.sph.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class AppConfigTest {

    @Test
    void loadCopiesDefaultsOnFirstRunThenUserFileOverridesAndWriteRoundTrips() throws Exception {
        Path user = Path.of("config.yaml");
        // Deleting the file first forces the first-run path, which copies the default resource
        // byte for byte.
        Files.deleteIfExists(user);
        AppConfig first = AppConfig.load();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.default.yaml")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), Files.readString(user));
        }
        assertEquals(2025, first.getPort());
        assertTrue(first.isSystemProxy());

        Files.writeString(user, "port: 3100\ndownload_dir: dl\n");
        AppConfig loaded = AppConfig.load();
        assertEquals(3100, loaded.getPort());
        assertEquals("dl", loaded.getDownloadDir());
        // The file sets only port and download_dir, so this 8 shows that keys it omits keep their
        // default values.
        assertEquals(8, loaded.getDownloadConnections());

        loaded.setDownloadFilenameTemplate("{author}_{title}");
        loaded.setSystemProxy(false);
        loaded.write();
        AppConfig again = AppConfig.load();
        assertEquals(3100, again.getPort());
        assertEquals("{author}_{title}", again.getDownloadFilenameTemplate());
        assertFalse(again.isSystemProxy());
    }

    @Test
    void loadForObdavexReadsHomeConfigAndArgumentsWin() throws Exception {
        String home = System.getProperty("user.home");
        Path tmp = Files.createTempDirectory("home");
        // user.home is a global property, so it is swapped only for this test and restored in
        // finally.
        System.setProperty("user.home", tmp.toString());
        try {
            Path dir = tmp.resolve(".kedou").resolve("sph");
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("config.yaml"),
                    "port: 4000\ndownload_dir: a\ncert_file: other.crt\ndownload_concurrency: 2\n");

            // An empty folder and port 0 override nothing, so the file's values stand. Passing b
            // and 4100 then replaces them.
            AppConfig fromFile = AppConfig.loadForObdavex("", 0);
            assertEquals(4000, fromFile.getPort());
            assertEquals("a", fromFile.getDownloadDir());

            AppConfig cfg = AppConfig.loadForObdavex("b", 4100);
            assertEquals(4100, cfg.getPort());
            assertEquals("b", cfg.getDownloadDir());
            assertEquals(2, cfg.getDownloadConcurrency());
            // The file's cert_file is not taken and ca.crt stays, while the file's
            // download_concurrency is applied.
            assertEquals("ca.crt", cfg.getCertFile());
            cfg.write();
            assertTrue(Files.readString(dir.resolve("config.yaml")).contains("port: 4100"));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
