/*
 * Owns a fixed pool of download worker threads sized from the configured download concurrency. It
 * also holds the config and the download, queue and settings repositories it is given.
 */
package com.obdavex.sph.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.db.repo.DownloadRepository;
import com.obdavex.sph.db.repo.QueueRepository;
import com.obdavex.sph.db.repo.SettingsRepository;

/** 下载引擎：持有下载线程池（download_concurrency 个线程）。 */
public class DownloadEngine {

    private final AppConfig config;
    private final DownloadRepository downloadRepository;
    private final QueueRepository queueRepository;
    private final SettingsRepository settingsRepository;
    private final ExecutorService workers;

    public DownloadEngine(AppConfig config, DownloadRepository downloadRepository,
                          QueueRepository queueRepository, SettingsRepository settingsRepository) {
        this.config = config;
        this.downloadRepository = downloadRepository;
        this.queueRepository = queueRepository;
        this.settingsRepository = settingsRepository;
        // The pool size is read only once, here. A zero or negative concurrency makes
        // newFixedThreadPool throw IllegalArgumentException.
        this.workers = Executors.newFixedThreadPool(config.getDownloadConcurrency());
    }

    /** 停止下载线程池。 */
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops queued ones instead of waiting for them.
        workers.shutdownNow();
    }
}
