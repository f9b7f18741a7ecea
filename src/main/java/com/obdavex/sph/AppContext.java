/*
 * Holds one shared set of services behind a static current instance: four repositories, the
 * download engine built from three of them, the batch downloader that wraps the engine, the
 * certificate manager, and the proxy server that uses it. init and ensureInit create the instance,
 * and get throws until one of them has run. start launches only the proxy. The current page URL
 * and last browse record are volatile slots shared across threads, with no coordination between
 * them.
 */
package com.obdavex.sph;

import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.db.model.BrowseRecord;
import com.obdavex.sph.db.repo.BrowseRepository;
import com.obdavex.sph.db.repo.DownloadRepository;
import com.obdavex.sph.db.repo.QueueRepository;
import com.obdavex.sph.db.repo.SettingsRepository;
import com.obdavex.sph.download.BatchDownloader;
import com.obdavex.sph.download.DownloadEngine;
import com.obdavex.sph.proxy.CertManager;
import com.obdavex.sph.proxy.ChannelProxyServer;

/**
 * 统一持有所有服务实例。
 */
public final class AppContext {

    /**
     * Replaced on every init, set by ensureInit only while null, and cleared by shutdown of the
     * current instance.
     */
    private static volatile AppContext INSTANCE;

    private final AppConfig config;

    private final BrowseRepository browseRepository = new BrowseRepository();

    private final DownloadRepository downloadRepository = new DownloadRepository();

    private final QueueRepository queueRepository = new QueueRepository();

    private final SettingsRepository settingsRepository = new SettingsRepository();

    private final DownloadEngine downloadEngine;

    private final BatchDownloader batchDownloader;

    private final ChannelProxyServer proxyServer;

    private final CertManager certManager;

    // 当前页 URL 与最后一次浏览记录
    private volatile String currentPageUrl = "";
    private volatile BrowseRecord lastBrowse;

    /**
     * Field initializers run before this body, so the repositories already exist when the engine
     * receives them. certManager must be built before proxyServer, because the proxy server takes
     * it as an argument.
     */
    private AppContext(AppConfig config) {
        this.config = config;
        this.downloadEngine = new DownloadEngine(config, downloadRepository, queueRepository, settingsRepository);
        this.batchDownloader = new BatchDownloader(config, downloadEngine);
        this.certManager = new CertManager(config);
        this.proxyServer = new ChannelProxyServer(config, certManager);
    }

    /** 初始化（每次调用都重建单例）。 */
    public static synchronized AppContext init(AppConfig config) {
        // The previous instance, if any, is only dropped from the static field; its proxy and
        // engine are not stopped here.
        INSTANCE = new AppContext(config);
        return INSTANCE;
    }

    /**
     * 确保已初始化：尚未初始化则用给定配置初始化，已初始化则复用现有实例。
     */
    public static synchronized AppContext ensureInit(AppConfig config) {
        // Once an instance exists, a later call returns it and ignores the config passed in.
        if (INSTANCE == null) {
            INSTANCE = new AppContext(config);
        }
        return INSTANCE;
    }

    /** 是否已初始化。 */
    public static boolean isInitialized() {
        // Not synchronized; it reads the volatile field, so the answer can be out of date by the
        // time the caller acts on it.
        return INSTANCE != null;
    }

    public static AppContext get() {
        if (INSTANCE == null) {
            throw new IllegalStateException("AppContext 尚未初始化");
        }
        return INSTANCE;
    }

    /** 启动代理服务器。 */
    public void start() {
        proxyServer.start();
    }

    public void shutdown() {
        proxyServer.stop();
        downloadEngine.shutdown();
        // After this, if this was the current instance, isInitialized is false and ensureInit builds
        // a fresh instance.
        synchronized (AppContext.class) {
            // The identity check keeps a late shutdown of an instance already replaced by init
            // from clearing the newer one.
            if (INSTANCE == this) INSTANCE = null;
        }
    }

    // --- accessors ---

    public AppConfig config() { return config; }

    public BrowseRepository browseRepository() { return browseRepository; }

    public DownloadRepository downloadRepository() { return downloadRepository; }

    public QueueRepository queueRepository() { return queueRepository; }

    public SettingsRepository settingsRepository() { return settingsRepository; }

    public DownloadEngine downloadEngine() { return downloadEngine; }

    public BatchDownloader batchDownloader() { return batchDownloader; }

    public ChannelProxyServer proxyServer() { return proxyServer; }

    public CertManager certManager() { return certManager; }

    public String currentPageUrl() { return currentPageUrl; }

    public void setCurrentPageUrl(String currentPageUrl) { this.currentPageUrl = currentPageUrl; }

    public BrowseRecord lastBrowse() { return lastBrowse; }

    public void setLastBrowse(BrowseRecord lastBrowse) { this.lastBrowse = lastBrowse; }
}
