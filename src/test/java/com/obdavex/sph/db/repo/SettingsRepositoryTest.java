/*
 * Runs against the real sph.db. A new key yields the default, set stores a value, and a later set
 * overwrites it, as a fresh instance confirms.
 */
package com.obdavex.sph.db.repo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsRepositoryTest {

    @Test
    void returnsDefaultUntilSetThenStoredValueOverwritten() {
        SettingsRepository repo = new SettingsRepository();
        // The nanoTime suffix gives each run a key that is not already in the shared database.
        String key = "it's_" + System.nanoTime();
        assertTrue(repo.getBoolean(key, true));
        repo.set(key, "true");
        assertTrue(repo.getBoolean(key, false));
        repo.set(key, "false");
        assertFalse(new SettingsRepository().getBoolean(key, true));
    }
}
