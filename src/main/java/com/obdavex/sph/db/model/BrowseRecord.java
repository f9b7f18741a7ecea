package com.obdavex.sph.db.model;

/** 浏览记录。 */
public final class BrowseRecord {
}
