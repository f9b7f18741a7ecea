/*
 * Stores string settings as key/value rows in a SQLite file in the working directory, and opens a
 * new connection for every call. The constructor creates the table, reads fall back to a default
 * supplied by the caller, and writes upsert. Every SQL failure is logged and swallowed rather than
 * thrown.
 */
package com.obdavex.sph.db.repo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 键值设置仓库：工作目录下 SQLite 数据库 {@code sph.db} 的 settings 表。 */
public class SettingsRepository {

    private static final Logger log = LoggerFactory.getLogger(SettingsRepository.class);

    private static final String URL = "jdbc:sqlite:sph.db";

    public SettingsRepository() {
        try (Connection c = DriverManager.getConnection(URL); Statement st = c.createStatement()) {
            // IF NOT EXISTS lets every new instance run this without losing rows that are already
            // stored.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT)");
        } catch (SQLException e) {
            log.error("初始化设置表失败", e);
        }
    }

    /** 读取布尔设置，不存在或读取失败时返回 def。 */
    public boolean getBoolean(String key, boolean def) {
        try (Connection c = DriverManager.getConnection(URL);
             PreparedStatement ps = c.prepareStatement("SELECT value FROM settings WHERE key = ?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the text "true", in any letter case, reads as true. Any other stored value
                // reads as false, not as def.
                return rs.next() ? Boolean.parseBoolean(rs.getString(1)) : def;
            }
        } catch (SQLException e) {
            log.warn("读取设置失败: {}", e.getMessage());
            return def;
        }
    }

    /** 写入设置，已存在则覆盖。 */
    public void set(String key, String value) {
        // The ON CONFLICT clause turns a second set on the same key into an overwrite instead of a
        // primary-key error.
        try (Connection c = DriverManager.getConnection(URL);
             PreparedStatement ps = c.prepareStatement(
                     "INSERT INTO settings (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value")) {
            ps.setString(1, key);
            ps.setString(2, value);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("保存设置失败: {}", key, e);
        }
    }
}
