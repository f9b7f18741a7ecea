package com.obdavex.sph.db.repo;

/** 下载记录仓库。 */
public class DownloadRepository {
}
