/*
 * Starts the standalone app: it loads the config and starts the shared context's services, then
 * builds the settings window on the Swing event thread. Closing that window shuts the context
 * down.
 */
package com.obdavex.sph;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.ui.page.SettingsPage;

/** 独立版启动入口：加载配置、启动代理并显示设置页，关闭窗口时停止服务。 */
public final class Main {

    public static void main(String[] args) {
        AppContext context = AppContext.init(AppConfig.load());
        context.start();
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(AppConfig.APP_NAME + " " + AppConfig.VERSION);
            // Disposing rather than exiting lets windowClosed fire, and that listener is what
            // stops the services.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    context.shutdown();
                }
            });
            frame.setContentPane(new SettingsPage());
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
