package com.obdavex.sph.db.repo;

/** 浏览记录仓库。 */
public class BrowseRepository {
}
