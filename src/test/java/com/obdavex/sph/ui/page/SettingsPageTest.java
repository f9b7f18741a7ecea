/*
 * Builds a SettingsPage on an AppContext made from a free-port test config and finds its widgets
 * by walking the component tree. It checks that the page shows the config values and the CA path.
 * It then edits the port, download folder and video-ID checkbox, clicks save, and checks that both
 * the config file and the settings table changed.
 */
package com.obdavex.sph.ui.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.obdavex.sph.AppContext;
import com.obdavex.sph.AppContextTest;
import com.obdavex.sph.config.AppConfig;

class SettingsPageTest {

    @Test
    void showsLoadedValuesAndSaveWritesConfigAndIncludeIdFlag() throws Exception {
        AppConfig cfg = AppContextTest.testConfig();
        cfg.setDownloadDir("dl-page");
        AppContext context = AppContext.init(cfg);
        // Resetting the flag to false first means a later true can only have come from saving.
        context.settingsRepository().set("download_filename_with_video_id", "false");
        SettingsPage page = new SettingsPage();
        List<Component> all = components(page, new ArrayList<>());

        JSpinner port = first(all, JSpinner.class);
        JTextField downloadDir = first(all, JTextField.class);
        assertEquals(cfg.getPort(), port.getValue());
        assertEquals("dl-page", downloadDir.getText());
        Path cert = context.certManager().exportCertificate();
        // The label must show exactly the absolute path that exportCertificate returns.
        assertTrue(all.stream().anyMatch(c -> c instanceof JLabel l && l.getText().equals(cert.toString())));

        port.setValue(3210);
        // The surrounding spaces check that saving trims the folder name.
        downloadDir.setText(" saved-dir ");
        button(all, "文件名包含视频 ID").setSelected(true);
        button(all, "保存设置").doClick();

        AppConfig saved = AppConfig.load();
        assertEquals(3210, saved.getPort());
        assertEquals("saved-dir", saved.getDownloadDir());
        assertFalse(saved.isSystemProxy());
        assertTrue(context.settingsRepository().getBoolean("download_filename_with_video_id", false));
    }

    private static List<Component> components(Container parent, List<Component> out) {
        for (Component c : parent.getComponents()) {
            out.add(c);
            if (c instanceof Container child) {
                components(child, out);
            }
        }
        return out;
    }

    private static <T> T first(List<Component> all, Class<T> type) {
        // Only the exact class matches, not its subclasses, and the first match in depth-first
        // order wins. That is why the first JTextField is the download folder.
        return all.stream().filter(c -> c.getClass() == type).map(type::cast).findFirst().orElseThrow();
    }

    private static AbstractButton button(List<Component> all, String text) {
        return all.stream().filter(c -> c instanceof AbstractButton b && text.equals(b.getText()))
                .map(AbstractButton.class::cast).findFirst().orElseThrow();
    }
}
