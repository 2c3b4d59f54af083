/*
 * Unit test that the bean's low-name setter throws SecurityException when the security manager
 * denies control permission.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.management.ManagementPermission;
import java.security.Permission;

import org.junit.jupiter.api.Test;

/**
 * The bean's setters under a security manager.
 */
@SuppressWarnings("removal")
class ThreadOptMXBeanImplTest {

    @Test
    void settingTheLowThreadNamePatternNeedsControlPermission() {
        // The manager refuses only ManagementPermission("control") and allows everything else, so
        // the test itself can still run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.equals(new ManagementPermission("control"))) {
                    throw new SecurityException("no control permission");
                }
            }
        });
        try {
            assertThrows(SecurityException.class, () -> ThreadOptMXBeanImpl.getInstance().setRegExpThreadNameMatchForcesToLowCPUTime("Busy-2"));
        } finally {
            // Removed in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
    }
}
