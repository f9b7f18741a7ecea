/*
 * End-to-end test of AppContext. It puts the proxy on a free port in front of a local JDK
 * HttpServer, checks that both an absolute-form request and a CONNECT tunnel reach the origin,
 * then checks that shutdown frees the port and clears the context. testConfig is reused by other
 * tests to get a config that never touches the system proxy.
 */
package com.obdavex.sph;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.obdavex.sph.config.AppConfig;
import com.sun.net.httpserver.HttpServer;

public class AppContextTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    void startRelaysPlainAndConnectRequestsAndShutdownClosesThePort() throws Exception {
        // Port 0 lets the OS choose the origin's port. The handler echoes the request URI so the
        // test can see which path the proxy forwarded.
        HttpServer origin = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = ("ok " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        String target = "127.0.0.1:" + origin.getAddress().getPort();

        AppContext context = AppContext.init(testConfig());
        int port = context.config().getPort();
        context.start();
        try (Socket plain = new Socket(LOOPBACK, port); Socket tunnel = new Socket(LOOPBACK, port)) {
            send(plain, "GET http://" + target + "/a?b=1 HTTP/1.1\r\nHost: " + target + "\r\n\r\n");
            String response = new String(plain.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // Because the proxy forwards Connection: close, readAllBytes returns once the origin
            // closes. The body shows the absolute URL was rewritten to /a?b=1.
            assertTrue(response.startsWith("HTTP/1.1 200") && response.endsWith("ok /a?b=1"), response);

            send(tunnel, "CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n");
            // readHead stops at the blank line, so the tunnelled response stays unread for the
            // next read.
            assertTrue(readHead(tunnel.getInputStream()).startsWith("HTTP/1.1 200"));
            send(tunnel, "GET /t HTTP/1.1\r\nHost: " + target + "\r\nConnection: close\r\n\r\n");
            assertTrue(new String(tunnel.getInputStream().readAllBytes(), StandardCharsets.UTF_8).endsWith("ok /t"));
        } finally {
            context.shutdown();
            origin.stop(0);
        }
        // After shutdown, connecting to the port is refused. AppContext.get then throws, which
        // shows that shutdown cleared the current context.
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, port).close());
        assertThrows(IllegalStateException.class, AppContext::get);
    }

    /** 当前目录配置，端口取空闲端口，不接管系统代理。 */
    public static AppConfig testConfig() throws IOException {
        AppConfig cfg = AppConfig.load();
        cfg.setSystemProxy(false);
        // A throwaway socket on port 0 finds a free port and is closed again so that the proxy can
        // bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            cfg.setPort(free.getLocalPort());
        }
        return cfg;
    }

    private static void send(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            // Reading one byte at a time ensures nothing past the blank line is taken from the
            // tunnel.
            head.write(in.read());
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }
}
