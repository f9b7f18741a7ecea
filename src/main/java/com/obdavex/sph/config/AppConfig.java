/*
 * Builds one configuration in layers, each overriding only the keys it supplies: field defaults,
 * the bundled config.default.yaml resource, a user config.yaml, environment variables, and, on the
 * embedded path, the caller's directory and port. load reads config.yaml from the working
 * directory and creates it on first run, while loadForObdavex reads it from a per-user directory
 * and does not copy defaults there. write serializes the same snake_case keys that merge reads
 * back to configPath. allowedOrigins and configPath are neither read from nor written to YAML.
 */
package com.obdavex.sph.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * 全局配置。
 * 从 classpath 默认资源 + 用户 {@code config.yaml} 合并加载；环境变量可覆盖下载目录、端口、下载并发数与令牌。
 */
public class AppConfig {

    private static final Logger log = LoggerFactory.getLogger(AppConfig.class);

    /** 版本号。 */
    public static final String VERSION = "5.7.3";

    /** 应用中文名。 */
    public static final String APP_NAME = "微信视频号下载助手";

    private int port = 2025;
    private String downloadDir = "downloads";
    private String certFile = "ca.crt";

    private int downloadConcurrency = 5;
    private int downloadConnections = 8;
    private int downloadRetryCount = 3;
    private boolean downloadResumeEnabled = true;
    private String downloadFilenameTemplate = "";
    private int downloadTimeoutMinutes = 30;

    private long chunkSize = 2097152;      // 2MB
    private long maxUploadSize = 67108864; // 64MB

    private int maxRetries = 3;

    private boolean showLogButton = false;
    private boolean enableLogInterception = false;
    private boolean savePageSnapshot = false;
    private boolean savePageJs = false;

    /** 是否接管系统网络代理。 */
    private boolean systemProxy = true;

    private String secretToken = "";
    /** 允许的来源（CORS 白名单），默认为空。 */
    private String[] allowedOrigins = new String[0];

    /** 配置文件路径（写回用）。 */
    private transient Path configPath = Path.of("config.yaml");

    /**
     * 嵌入宿主时的加载：用户配置位于 {@code ~/.kedou/sph/config.yaml}；
     * 传入的下载目录非空、端口大于 0 时覆盖配置值；证书文件名固定为 {@code ca.crt}。
     */
    public static AppConfig loadForObdavex(String downloadDir, int port) {
        AppConfig cfg = new AppConfig();
        // Bundled defaults are merged first, so any key missing from the user file falls back to
        // them rather than to the field initializers.
        cfg.merge(readYamlFromResource("config.default.yaml"));
        // 配置目录 ~/.kedou/sph/
        Path dataDir = Path.of(System.getProperty("user.home"), ".kedou", "sph");
        // A failure here is only logged and loading continues; the user file is then treated as
        // absent.
        try {
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            log.warn("创建 sph 配置目录失败: {}", e.getMessage());
        }
        Path user = dataDir.resolve("config.yaml");
        // configPath is set even when the file does not exist, so a later write creates the file
        // at this location.
        cfg.configPath = user;
        if (Files.exists(user)) {
            cfg.merge(readYaml(user));
        }
        applyEnv(cfg);
        // Caller arguments are applied after applyEnv, so they override WX_CHANNEL_DOWNLOADS_DIR
        // and WX_CHANNEL_PORT. A null or blank dir, or a port of 0 or less, keeps the earlier
        // value: with file port 3000, env 4000 and argument 0 the result is 4000, and with
        // argument 5000 it is 5000.
        if (downloadDir != null && !downloadDir.isBlank()) {
            cfg.downloadDir = downloadDir;
        }
        if (port > 0) {
            cfg.port = port;
        }
        cfg.certFile = "ca.crt";
        return cfg;
    }

    /** 加载配置（默认 + 当前目录 config.yaml，环境变量覆盖）。独立版入口。 */
    public static AppConfig load() {
        AppConfig cfg = new AppConfig();
        cfg.merge(readYamlFromResource("config.default.yaml"));
        Path user = Path.of("config.yaml");
        cfg.configPath = user;
        if (Files.exists(user)) {
            cfg.merge(readYaml(user));
        } else {
            // 首次运行：把默认配置复制到当前目录，没有默认资源时写出当前配置
            try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream("config.default.yaml")) {
                if (in != null) {
                    Files.copy(in, user);
                    cfg.merge(readYaml(user));
                } else {
                    // With no bundled resource, the field defaults are written out as the new
                    // config.yaml.
                    cfg.write();
                }
            } catch (Exception e) {
                // Any failure while copying or reading falls back to writing the in-memory config.
                // writeString truncates, so a partly copied file is replaced.
                cfg.write();
            }
        }
        applyEnv(cfg);
        return cfg;
    }

    /**
     * Returns an empty map when the resource is missing, cannot be parsed, or has a top level that
     * is not a mapping (an empty document loads as null), which makes the following merge a no-op.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readYamlFromResource(String name) {
        try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                return Map.of();
            }
            Object loaded = new Yaml().load(in);
            if (loaded instanceof Map<?, ?> m) {
                return (Map<String, Object>) m;
            }
        } catch (Exception e) {
            log.warn("读取默认配置失败: {}", e.getMessage());
        }
        return Map.of();
    }

    /**
     * Uses the same fallbacks as readYamlFromResource for a file path; read and parse errors are
     * logged and also yield an empty map.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readYaml(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            Object loaded = new Yaml().load(in);
            if (loaded instanceof Map<?, ?> m) {
                return (Map<String, Object>) m;
            }
        } catch (Exception e) {
            log.warn("读取配置文件失败: {}", e.getMessage());
        }
        return Map.of();
    }

    private void merge(Map<String, Object> m) {
        // Reached with Map.of() whenever a reader failed, leaving every field unchanged.
        if (m == null || m.isEmpty()) {
            return;
        }
        port = intVal(m, "port", port);
        downloadDir = strVal(m, "download_dir", downloadDir);
        certFile = strVal(m, "cert_file", certFile);
        downloadConcurrency = intVal(m, "download_concurrency", downloadConcurrency);
        downloadConnections = intVal(m, "download_connections", downloadConnections);
        downloadRetryCount = intVal(m, "download_retry_count", downloadRetryCount);
        downloadResumeEnabled = boolVal(m, "download_resume_enabled", downloadResumeEnabled);
        downloadFilenameTemplate = strVal(m, "download_filename_template", downloadFilenameTemplate);
        downloadTimeoutMinutes = intVal(m, "download_timeout_minutes", downloadTimeoutMinutes);
        chunkSize = longVal(m, "chunk_size", chunkSize);
        maxUploadSize = longVal(m, "max_upload_size", maxUploadSize);
        maxRetries = intVal(m, "max_retries", maxRetries);
        showLogButton = boolVal(m, "show_log_button", showLogButton);
        enableLogInterception = boolVal(m, "enable_log_interception", enableLogInterception);
        savePageSnapshot = boolVal(m, "save_page_snapshot", savePageSnapshot);
        savePageJs = boolVal(m, "save_page_js", savePageJs);
        systemProxy = boolVal(m, "system_proxy", systemProxy);
        secretToken = strVal(m, "secret_token", secretToken);
    }

    private static void applyEnv(AppConfig cfg) {
        String dir = System.getenv("WX_CHANNEL_DOWNLOADS_DIR");
        if (dir != null && !dir.isBlank()) {
            cfg.downloadDir = dir;
        }
        String port = System.getenv("WX_CHANNEL_PORT");
        if (port != null && !port.isBlank()) {
            // A non-numeric value throws NumberFormatException out of load and loadForObdavex,
            // unlike YAML values, which fall back to the previous value.
            cfg.port = Integer.parseInt(port.trim());
        }
        String conc = System.getenv("WX_CHANNEL_DOWNLOAD_CONCURRENCY");
        if (conc != null && !conc.isBlank()) {
            // Uses the same rule as the port: the value is trimmed, and a non-numeric value
            // throws.
            cfg.downloadConcurrency = Integer.parseInt(conc.trim());
        }
        String token = System.getenv("WX_CHANNEL_TOKEN");
        // Only an unset variable is skipped, so a variable set to an empty string still clears a
        // token loaded from YAML.
        if (token != null) {
            cfg.secretToken = token;
        }
    }

    /** 将当前配置写回配置文件。 */
    public synchronized void write() {
        // LinkedHashMap keeps insertion order, so the file always lists keys in this order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("port", port);
        m.put("download_dir", downloadDir);
        m.put("cert_file", certFile);
        m.put("download_concurrency", downloadConcurrency);
        m.put("download_connections", downloadConnections);
        m.put("download_retry_count", downloadRetryCount);
        m.put("download_resume_enabled", downloadResumeEnabled);
        m.put("download_filename_template", downloadFilenameTemplate);
        m.put("download_timeout_minutes", downloadTimeoutMinutes);
        m.put("chunk_size", chunkSize);
        m.put("max_upload_size", maxUploadSize);
        m.put("max_retries", maxRetries);
        m.put("show_log_button", showLogButton);
        m.put("enable_log_interception", enableLogInterception);
        m.put("save_page_snapshot", savePageSnapshot);
        m.put("save_page_js", savePageJs);
        m.put("system_proxy", systemProxy);
        m.put("secret_token", secretToken);

        // BLOCK style writes one key: value per line instead of an inline {...} mapping.
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        opts.setPrettyFlow(true);
        try {
            // Values that came from environment variables or caller arguments are written too, so
            // they persist into the file. An IOException is logged, not thrown.
            Files.writeString(configPath, new Yaml(opts).dump(m));
        } catch (IOException e) {
            log.error("保存配置失败", e);
        }
    }

    // helpers
    private static int intVal(Map<String, Object> m, String k, int def) {
        Object v = m.get(k);
        if (v instanceof Number n) {
            return n.intValue();
        }
        if (v != null) {
            try {
                return Integer.parseInt(v.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    /**
     * Same rules as intVal, but with long range, which chunk_size and max_upload_size need.
     */
    private static long longVal(Map<String, Object> m, String k, long def) {
        Object v = m.get(k);
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v != null) {
            try {
                return Long.parseLong(v.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }

    /**
     * Non-Boolean values go through Boolean.parseBoolean, so anything other than a
     * case-insensitive "true" yields false rather than def; for example, a YAML 1 gives false.
     */
    private static boolean boolVal(Map<String, Object> m, String k, boolean def) {
        Object v = m.get(k);
        if (v instanceof Boolean b) {
            return b;
        }
        if (v != null) {
            return Boolean.parseBoolean(v.toString());
        }
        return def;
    }

    /**
     * Any non-null value is turned into text, so download_dir: 123 becomes "123".
     */
    private static String strVal(Map<String, Object> m, String k, String def) {
        Object v = m.get(k);
        return v == null ? def : String.valueOf(v);
    }

    /** 解析下载目录为绝对路径（不存在则创建）。 */
    public Path resolveDownloadDir() {
        // A relative path resolves against the process working directory at call time, not against
        // the folder of configPath; for example, "downloads" with user.dir /work gives
        // /work/downloads.
        Path dir = Path.of(downloadDir);
        if (!dir.isAbsolute()) {
            dir = Path.of(System.getProperty("user.dir")).resolve(dir);
        }
        // A creation failure is logged and the path is still returned, so callers can receive a
        // directory that does not exist.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            log.error("创建下载目录失败: {}", dir, e);
        }
        return dir;
    }

    /**
     * For example, this returns "?t=5.7.3" for the current VERSION.
     */
    public String versionQuery() {
        return "?t=" + VERSION;
    }

    // getters / setters
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    public String getDownloadDir() { return downloadDir; }
    public void setDownloadDir(String downloadDir) { this.downloadDir = downloadDir; }

    public String getCertFile() { return certFile; }

    public int getDownloadConcurrency() { return downloadConcurrency; }
    public void setDownloadConcurrency(int downloadConcurrency) { this.downloadConcurrency = downloadConcurrency; }

    public int getDownloadConnections() { return downloadConnections; }
    public void setDownloadConnections(int downloadConnections) { this.downloadConnections = downloadConnections; }

    public int getDownloadRetryCount() { return downloadRetryCount; }
    public boolean isDownloadResumeEnabled() { return downloadResumeEnabled; }
    public String getDownloadFilenameTemplate() { return downloadFilenameTemplate; }
    public void setDownloadFilenameTemplate(String downloadFilenameTemplate) { this.downloadFilenameTemplate = downloadFilenameTemplate; }
    public int getDownloadTimeoutMinutes() { return downloadTimeoutMinutes; }

    public long getChunkSize() { return chunkSize; }
    public long getMaxUploadSize() { return maxUploadSize; }
    public int getMaxRetries() { return maxRetries; }

    public boolean isShowLogButton() { return showLogButton; }
    public void setShowLogButton(boolean showLogButton) { this.showLogButton = showLogButton; }
    public boolean isEnableLogInterception() { return enableLogInterception; }
    public void setEnableLogInterception(boolean enableLogInterception) { this.enableLogInterception = enableLogInterception; }
    public boolean isSavePageSnapshot() { return savePageSnapshot; }
    public boolean isSavePageJs() { return savePageJs; }
    public boolean isSystemProxy() { return systemProxy; }
    public void setSystemProxy(boolean systemProxy) { this.systemProxy = systemProxy; }
    public String getSecretToken() { return secretToken; }
    /**
     * Returns the field's own array. No shown code assigns it after the initializer, so it stays
     * empty.
     */
    public String[] getAllowedOrigins() { return allowedOrigins; }
}
