/*
 * Checks the Filenames helpers on fixed inputs: cleaning file and folder names, adding extensions,
 * rendering templates with fallbacks, building video names with or without the ID, finding a free
 * path and formatting sizes.
 */
package com.obdavex.sph.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obdavex.sph.util.Filenames.VideoMeta;

class FilenamesTest {

    @Test
    void cleansNamesAndFolders() {
        // Tags are removed and entities and the colon become underscores, so
        // "<i>a</i>&lt;b:c&foo;" gives "a_b_c".
        assertEquals("a_b_c", Filenames.cleanFilename("<i>a</i>&lt;b:c&foo;"));
        assertEquals(50, Filenames.cleanFilename("x".repeat(80)).length());
        assertTrue(Filenames.cleanFilename(" <b></b> ").startsWith("video_"));
        assertEquals("未知作者", Filenames.cleanFolderName("..."));
        assertEquals("abc", Filenames.cleanFolderName("abc."));
        assertEquals("a.MP4", Filenames.ensureExtension("a.MP4", "mp4"));
        assertEquals("a.mp4", Filenames.ensureExtension("a", ".mp4"));
    }

    @Test
    void rendersTemplateOrFallsBackToTitleAndId() {
        VideoMeta noTitle = new VideoMeta("", "id1", "bob", null, null, 0, "");
        // The empty title and the zero size drop out along with the separators around them,
        // leaving only "bob".
        assertEquals("bob", Filenames.renderTemplate(noTitle, "{author}__{title}_{size}"));
        assertEquals("video_id1", Filenames.buildVideoFilename(noTitle, true, ""));
        VideoMeta titled = new VideoMeta("a/b", "id1", "bob", null, null, 0, "");
        assertEquals("a_b_id1", Filenames.buildVideoFilename(titled, true, " "));
        assertEquals("a_b", Filenames.generateVideoFilename("a/b", "id1", false));
    }

    @Test
    void uniquePathAndHumanSize(@TempDir Path dir) throws Exception {
        assertEquals(dir.resolve("a.mp4"), Filenames.uniquePath(dir, "a.mp4"));
        Files.createFile(dir.resolve("a.mp4"));
        Files.createFile(dir.resolve("a(1).mp4"));
        // With a.mp4 and a(1).mp4 already taken, the next free name is a(2).mp4.
        assertEquals(dir.resolve("a(2).mp4"), Filenames.uniquePath(dir, "a.mp4"));
        assertEquals("512 B", Filenames.humanSize(512));
        // The expected text is built with String.format so that its decimal separator follows the
        // default locale.
        assertEquals(String.format("%.2f KB", 1.5), Filenames.humanSize(1536));
    }
}
