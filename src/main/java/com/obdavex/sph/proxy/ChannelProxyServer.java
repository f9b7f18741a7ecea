/*
 * Runs an HTTP proxy on the loopback interface and also drives platform commands that point the
 * system proxy at it or trust the CA from CertManager. start opens the listener and hands the
 * accept loop to a shared daemon pool. Each client then gets its own task, which reads one request
 * head, opens the upstream socket and relays bytes in both directions. stop closes the listener,
 * which ends the loop, and reverts the system proxy. systemProxyOn records what this object last
 * applied.
 */
package com.obdavex.sph.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.obdavex.sph.config.AppConfig;

/**
 * 本地 HTTP 代理（127.0.0.1:port）：CONNECT 建立双向隧道，绝对形式的明文请求改为源形式转发。
 * 另负责开关系统代理与安装 CA 证书，均调用各平台自带命令，结果只写日志。
 */
public class ChannelProxyServer {

    private static final Logger log = LoggerFactory.getLogger(ChannelProxyServer.class);

    private static final String HOST = "127.0.0.1";

    private final AppConfig config;
    private final CertManager certManager;
    /**
     * The cached pool runs the accept loop, one task per client and one downstream copy per relay.
     * Its daemon threads never keep the JVM alive on their own.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sph-proxy");
        t.setDaemon(true);
        return t;
    });
    private volatile ServerSocket server;
    /** 系统代理是否由本程序开启。 */
    private volatile boolean systemProxyOn;

    public ChannelProxyServer(AppConfig config, CertManager certManager) {
        this.config = config;
        this.certManager = certManager;
    }

    /** 监听端口；配置了 system_proxy 时同时开启系统代理。 */
    public synchronized void start() {
        int port = config.getPort();
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        } catch (IOException e) {
            log.error("代理启动失败，端口 {}: {}", port, e.getMessage());
            return;
        }
        // The loop keeps its own reference, so it can still see its socket close after stop has
        // set the field to null.
        ServerSocket listener = server;
        workers.execute(() -> accept(listener));
        log.info("代理已启动: {}:{}", HOST, port);
        if (config.isSystemProxy()) {
            setSystemProxyEnabled(true);
        }
    }

    /** 关闭监听端口，并关闭本程序开启的系统代理。 */
    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
            log.info("代理已停止");
        }
        // This runs even when no server was open, and it does nothing unless this object had
        // enabled the system proxy.
        setSystemProxyEnabled(false);
    }

    private void accept(ServerSocket listener) {
        // When stop closes the socket, accept throws. The isClosed checks then end the loop and
        // keep that expected error out of the log.
        while (!listener.isClosed()) {
            try {
                Socket client = listener.accept();
                workers.execute(() -> handle(client));
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    log.warn("接受连接失败: {}", e.getMessage());
                }
            }
        }
    }

    private void handle(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String head = readHead(in);
            if (head == null) {
                return;
            }
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            boolean connect = "CONNECT".equalsIgnoreCase(request[0]);
            // A CONNECT target is a bare host:port, so prefixing // makes URI parse it as an
            // authority. For example, "h:8443" gives host h and port 8443.
            URI uri = URI.create(connect ? "//" + request[1] : request[1]);
            // When no port is given, CONNECT uses 443 and a plain request uses 80.
            int port = uri.getPort() > 0 ? uri.getPort() : connect ? 443 : 80;
            Socket upstream;
            try {
                upstream = new Socket(uri.getHost(), port);
            } catch (Exception e) {
                log.warn("连接目标失败 {}: {}", request[1], e.getMessage());
                // An unreachable target gets a 502 with no body, and the outer try closes the
                // client socket.
                client.getOutputStream().write(ascii("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }
            try (upstream) {
                if (connect) {
                    client.getOutputStream().write(ascii("HTTP/1.1 200 Connection Established\r\n\r\n"));
                } else {
                    // 源形式请求行；每个连接只转发一个请求
                    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                    StringBuilder out = new StringBuilder(request[0]).append(' ').append(path)
                            .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                            .append(' ').append(request[2]).append("\r\n");
                    // Connection and Proxy-Connection headers are dropped and a single Connection:
                    // close is appended. The origin therefore closes after one response, which
                    // lets relay finish.
                    for (int i = 1; i < lines.length; i++) {
                        String name = lines[i].toLowerCase();
                        if (!name.startsWith("connection:") && !name.startsWith("proxy-connection:")) {
                            out.append(lines[i]).append("\r\n");
                        }
                    }
                    upstream.getOutputStream().write(ascii(out.append("Connection: close\r\n\r\n").toString()));
                }
                // relay reads from the buffered stream rather than the raw socket, so body or
                // tunnel bytes already buffered past the head are still forwarded.
                relay(in, client, upstream);
            }
        } catch (Exception e) {
            log.debug("代理连接结束: {}", e.toString());
        }
    }

    /** 双向转发，直到两端都结束。 */
    private void relay(InputStream clientIn, Socket client, Socket upstream) throws Exception {
        // The upstream-to-client copy runs on a pool thread while this thread copies
        // client-to-upstream. Each copy half-closes its target when its source ends.
        Future<?> down = workers.submit(() -> {
            upstream.getInputStream().transferTo(client.getOutputStream());
            client.shutdownOutput();
            return null;
        });
        try {
            // A client-side IOException is ignored here so that the method still waits for the
            // downstream copy to finish.
            clientIn.transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
        } catch (IOException ignored) {
        }
        down.get();
    }

    /** 读取到空行为止的请求头；连接提前关闭时返回 null。 */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            // last keeps only the four most recent bytes, because each shift pushes older bytes
            // out of the int. The value equals 0x0D0A0D0A right after CR LF CR LF.
            last = (last << 8) | b;
            if (last == 0x0D0A0D0A) {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** 信任导出的 CA 证书。 */
    public void installCert() {
        Path cert = certManager.exportCertificate();
        if (cert == null) {
            log.error("安装证书失败：证书不可用");
            return;
        }
        // The platform is chosen from os.name. Windows adds the certificate to the user's Root
        // store and macOS trusts it in the login keychain. Any other system copies it into the
        // shared CA folder and rebuilds the bundle.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            run("certutil", "-user", "-addstore", "Root", cert.toString());
        } else if (os.contains("mac")) {
            run("security", "add-trusted-cert", "-r", "trustRoot", "-k",
                    System.getProperty("user.home") + "/Library/Keychains/login.keychain-db", cert.toString());
        } else {
            try {
                Files.copy(cert, Path.of("/usr/local/share/ca-certificates", "sph-ca.crt"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("安装证书失败，复制证书出错: {}", e.toString());
                return;
            }
            run("update-ca-certificates");
        }
    }

    /** 将系统代理指向 127.0.0.1:port，或清除本程序设置的系统代理。 */
    public synchronized void setSystemProxyEnabled(boolean enabled) {
        // Repeating the state that was last applied runs no commands, so start and stop can call
        // this freely.
        if (enabled == systemProxyOn) {
            return;
        }
        String port = String.valueOf(config.getPort());
        String os = System.getProperty("os.name").toLowerCase();
        List<String[]> commands = new ArrayList<>();
        if (os.contains("win")) {
            String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
            // On Windows, ProxyEnable is toggled in the user's Internet Settings. ProxyServer is
            // written only when enabling, so disabling leaves the old address stored.
            commands.add(new String[]{"reg", "add", key, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", enabled ? "1" : "0", "/f"});
            if (enabled) {
                commands.add(new String[]{"reg", "add", key, "/v", "ProxyServer", "/t", "REG_SZ", "/d", HOST + ":" + port, "/f"});
            }
        } else if (os.contains("mac")) {
            // On macOS, every listed service gets both its web and secure web proxy set, or turned
            // off. If listing fails, no commands are queued.
            String services = run("networksetup", "-listallnetworkservices");
            // 第一行是说明，带 * 的服务已停用
            for (String service : services == null ? new String[0] : services.split("\n")) {
                if (service.isBlank() || service.startsWith("*") || service.contains("asterisk")) {
                    continue;
                }
                for (String kind : new String[]{"web", "secureweb"}) {
                    commands.add(enabled
                            ? new String[]{"networksetup", "-set" + kind + "proxy", service, HOST, port}
                            : new String[]{"networksetup", "-set" + kind + "proxystate", service, "off"});
                }
            }
        } else {
            String schema = "org.gnome.system.proxy";
            commands.add(new String[]{"gsettings", "set", schema, "mode", enabled ? "manual" : "none"});
            if (enabled) {
                for (String kind : new String[]{"http", "https"}) {
                    commands.add(new String[]{"gsettings", "set", schema + "." + kind, "host", HOST});
                    commands.add(new String[]{"gsettings", "set", schema + "." + kind, "port", port});
                }
            }
        }
        // ok starts false when no commands were queued, so that case counts as a failure. Because
        // &= does not short-circuit, every command still runs after one of them fails.
        // systemProxyOn changes only when all commands succeed.
        boolean ok = !commands.isEmpty();
        for (String[] command : commands) {
            ok &= run(command) != null;
        }
        if (ok) {
            systemProxyOn = enabled;
            log.info(enabled ? "系统代理已设置为 {}:{}" : "系统代理已关闭", HOST, port);
        } else {
            log.warn(enabled ? "设置系统代理失败" : "关闭系统代理失败");
        }
    }

    /** 运行平台命令，成功返回其输出，失败记日志并返回 null。 */
    private static String run(String... command) {
        try {
            // Merging stderr into stdout lets a single read drain the process. Reading all output
            // before waitFor avoids blocking on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            int code = process.waitFor();
            if (code == 0) {
                log.info("命令成功: {}", String.join(" ", command));
                return output;
            }
            log.warn("命令失败（退出码 {}）: {}: {}", code, String.join(" ", command), output);
        } catch (Exception e) {
            log.warn("命令无法执行: {}: {}", String.join(" ", command), e.getMessage());
        }
        return null;
    }
}
