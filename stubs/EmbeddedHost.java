/*
 * 替身：宿主程序。本项目可嵌入宿主运行，宿主不属于本项目，这里只做宿主那一部分：
 * 注入会员判定器、按参数加载配置、初始化并启动、在自己的窗口中显示设置页，关窗时停止。
 * 其中的会员判定器是宿主会员服务的替身，始终回答“不是会员”。
 *
 * 用法：java -cp "target/classes:<依赖>" stubs/EmbeddedHost.java <下载目录> <端口>
 */

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.obdavex.sph.AppContext;
import com.obdavex.sph.access.MembershipGate;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.ui.page.SettingsPage;

public class EmbeddedHost {

    public static void main(String[] args) {
        // 宿主会员服务的替身：不是会员
        MembershipGate.setChecker(() -> false);
        AppContext context = AppContext.ensureInit(AppConfig.loadForObdavex(args[0], Integer.parseInt(args[1])));
        context.start();
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("宿主程序 - 视频号");
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    context.shutdown();
                }
            });
            frame.add(new SettingsPage());
            frame.pack();
            frame.setVisible(true);
        });
    }
}
