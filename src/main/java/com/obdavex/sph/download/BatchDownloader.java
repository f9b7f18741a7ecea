/*
 * Holds the config and the download engine passed in by its creator, and keeps no other state.
 */
package com.obdavex.sph.download;

import com.obdavex.sph.config.AppConfig;

/** 批量下载：经由下载引擎提交任务。 */
public class BatchDownloader {

    private final AppConfig config;
    private final DownloadEngine engine;

    public BatchDownloader(AppConfig config, DownloadEngine engine) {
        this.config = config;
        this.engine = engine;
    }
}
