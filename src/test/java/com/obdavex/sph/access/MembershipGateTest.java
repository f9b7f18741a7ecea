/*
 * Checks MembershipGate's static checker. allow is true before any checker is set, then follows
 * the injected checker, and is false when the checker is null or throws.
 */
package com.obdavex.sph.access;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MembershipGateTest {

    @Test
    void allowsUntilCheckerInjectedAndRefusesNullOrFailingChecker() {
        assertTrue(MembershipGate.allow());
        MembershipGate.setChecker(() -> false);
        assertFalse(MembershipGate.allow());
        MembershipGate.setChecker(null);
        assertFalse(MembershipGate.allow());
        MembershipGate.setChecker(() -> {
            throw new IllegalStateException("宿主异常");
        });
        assertFalse(MembershipGate.allow());
        // Ending with an allowing checker leaves the static gate open for anything that runs
        // afterwards.
        MembershipGate.setChecker(() -> true);
        assertTrue(MembershipGate.allow());
    }
}
