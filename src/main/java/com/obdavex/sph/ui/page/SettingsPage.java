/*
 * Builds the settings form and edits the app's download, proxy and certificate options. The
 * constructor lays out labelled rows on a single shared GridBagConstraints, then load() fills
 * every control from AppContext's config, the settings repository and the certificate manager.
 * save() copies the controls back into AppConfig and persists them with write(). It also stores
 * the video-ID flag separately in the settings repository and pushes the system-proxy choice to
 * the proxy server straight away. The browse and certificate buttons only change the text field or
 * call out to AppContext services.
 */
package com.obdavex.sph.ui.page;

import com.obdavex.sph.AppContext;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.ui.AppTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/** 设置页。 */
public class SettingsPage extends JPanel {

    /**
     * Each spinner's bounds limit what the user can enter here: the port stays between 1024 and
     * 65535. The default of 2025 only shows until load() overwrites it with the stored value.
     */
    private final JSpinner port = new JSpinner(new SpinnerNumberModel(2025, 1024, 65535, 1));
    private final JTextField downloadDir = new JTextField();
    /**
     * Batch concurrency is limited to 1–16 and per-file connections to 1–32, with step 1.
     */
    private final JSpinner concurrency = new JSpinner(new SpinnerNumberModel(5, 1, 16, 1));
    private final JSpinner connections = new JSpinner(new SpinnerNumberModel(8, 1, 32, 1));
    private final JTextField template = new JTextField();
    private final JCheckBox systemProxy = new JCheckBox("启动时设置系统代理");
    private final JCheckBox showLog = new JCheckBox("在视频号页面显示日志按钮");
    /**
     * This flag is not part of AppConfig; it lives in the settings repository under its own key,
     * which load() and save() both use.
     */
    private final JCheckBox includeId = new JCheckBox("文件名包含视频 ID");
    /**
     * The certificate path is display-only and is set once per load(); it is not refreshed after
     * the install button runs.
     */
    private final JLabel certPath = new JLabel();

    public SettingsPage() {
        setLayout(new BorderLayout());
        setBackground(AppTheme.BG);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        JLabel title = new JLabel("设置");
        title.setFont(AppTheme.TITLE);
        add(title, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Color.WHITE);
        form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        // One constraints object is reused for every cell. Insets, anchor and fill carry over
        // unchanged, and each add sets its own gridx and gridy. addRow leaves weightx at 1, so the
        // direct adds below inherit that weight.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(8, 8, 8, 8);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        int row = 0;
        addRow(form, c, row++, "代理端口", port);

        JPanel dirRow = new JPanel(new BorderLayout(8, 0));
        dirRow.setOpaque(false);
        dirRow.add(downloadDir, BorderLayout.CENTER);
        JButton browse = new JButton("选择");
        browse.addActionListener(e -> chooseDir());
        dirRow.add(browse, BorderLayout.EAST);
        addRow(form, c, row++, "下载目录", dirRow);

        addRow(form, c, row++, "批量并发", concurrency);
        addRow(form, c, row++, "单文件连接数", connections);
        addRow(form, c, row++, "文件名模板", template);

        // The variable hint, the three checkboxes and the button bar go in column 1 only, so
        // column 0 stays empty and they line up under the input fields.
        c.gridx = 1; c.gridy = row++;
        form.add(new JLabel("可用变量: {date} {datetime} {author} {title} {duration} {video_id} {size}"), c);

        c.gridx = 1; c.gridy = row++;
        form.add(systemProxy, c);
        c.gridx = 1; c.gridy = row++;
        form.add(showLog, c);
        c.gridx = 1; c.gridy = row++;
        form.add(includeId, c);

        addRow(form, c, row++, "证书文件", certPath);

        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        JButton save = new JButton("保存设置");
        save.setBackground(AppTheme.PRIMARY);
        save.setForeground(Color.WHITE);
        save.addActionListener(e -> save());
        JButton install = new JButton("安装证书");
        // Installing the certificate is delegated entirely to the proxy server; the page shows no
        // result.
        install.addActionListener(e -> AppContext.get().proxyServer().installCert());
        JButton openCert = new JButton("打开证书目录");
        openCert.addActionListener(e -> {
            try {
                // Opens the directory that holds the CA certificate.
                Path p = AppContext.get().certManager().exportCertificate();
                Desktop.getDesktop().open(p.getParent().toFile());
            } catch (Exception ignored) {}
        });
        buttons.add(save);
        buttons.add(install);
        buttons.add(openCert);
        // row is not incremented here because the button bar is the last row.
        c.gridx = 1; c.gridy = row;
        form.add(buttons, c);

        add(form, BorderLayout.CENTER);

        // Called last so the controls exist before they are filled; it replaces the spinner model
        // defaults with the stored configuration.
        load();
    }

    private void load() {
        AppConfig cfg = AppContext.get().config();
        port.setValue(cfg.getPort());
        downloadDir.setText(cfg.getDownloadDir());
        concurrency.setValue(cfg.getDownloadConcurrency());
        connections.setValue(cfg.getDownloadConnections());
        template.setText(cfg.getDownloadFilenameTemplate());
        systemProxy.setSelected(cfg.isSystemProxy());
        showLog.setSelected(cfg.isShowLogButton());
        // A missing key reads as false, so the checkbox starts unticked on a fresh install.
        includeId.setSelected(AppContext.get().settingsRepository().getBoolean("download_filename_with_video_id", false));
        Path cert = AppContext.get().certManager().exportCertificate();
        // A null export result leaves the label empty instead of showing "null".
        certPath.setText(cert == null ? "" : cert.toString());
    }

    private void save() {
        AppConfig cfg = AppContext.get().config();
        // The spinner models were built from int arguments, so their values are Integer objects
        // and the cast holds.
        cfg.setPort((Integer) port.getValue());
        // Both text fields are trimmed before storing, so surrounding spaces in the directory or
        // template are never saved.
        cfg.setDownloadDir(downloadDir.getText().trim());
        cfg.setDownloadConcurrency((Integer) concurrency.getValue());
        cfg.setDownloadConnections((Integer) connections.getValue());
        cfg.setDownloadFilenameTemplate(template.getText().trim());
        cfg.setSystemProxy(systemProxy.isSelected());
        cfg.setShowLogButton(showLog.isSelected());
        // AppConfig is written before the repository flag and the proxy toggle. A failure in
        // write() therefore stops the two later steps as well.
        cfg.write();

        // Stored as the string "true" or "false", which getBoolean reads back in load().
        AppContext.get().settingsRepository().set("download_filename_with_video_id", String.valueOf(includeId.isSelected()));
        // Applies the proxy choice at once as well as saving it for the next start.
        AppContext.get().proxyServer().setSystemProxyEnabled(systemProxy.isSelected());
    }

    private void chooseDir() {
        // The chooser opens at whatever is currently typed in the field and accepts directories
        // only; cancelling leaves the field unchanged.
        JFileChooser chooser = new JFileChooser(downloadDir.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            downloadDir.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Column 0 gets weight 0, so labels keep their natural width; column 1 gets weight 1 and
     * absorbs the extra width. This mutates the shared constraints and leaves gridx at 1 and
     * weightx at 1 for the caller.
     */
    private static void addRow(JPanel form, GridBagConstraints c, int row, String label, Component field) {
        c.gridx = 0; c.gridy = row; c.weightx = 0;
        JLabel l = new JLabel(label);
        l.setFont(AppTheme.BODY);
        form.add(l, c);
        c.gridx = 1; c.weightx = 1;
        form.add(field, c);
    }
}
