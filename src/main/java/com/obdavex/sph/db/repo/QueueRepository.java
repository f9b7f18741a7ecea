package com.obdavex.sph.db.repo;

/** 下载队列仓库。 */
public class QueueRepository {
}
