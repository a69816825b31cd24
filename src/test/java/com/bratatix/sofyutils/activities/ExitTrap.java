package com.bratatix.sofyutils.activities;

import static org.junit.Assert.fail;

import java.security.Permission;

/** Turns the System.exit the app calls when it restarts or quits into an exception, so the test JVM survives. */
public class ExitTrap extends SecurityManager {
    public static class ExitCalled extends SecurityException {
    }

    /**
     * Empty overrides allow every other permission, so installing the trap blocks only
     * System.exit.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        throw new ExitCalled();
    }

    /** Runs r, which must end in System.exit. */
    public static void expectExit(Runnable r) {
        SecurityManager old = System.getSecurityManager();
        // On Java 18 and later this throws unless the JVM runs with -Djava.security.manager=allow.
        System.setSecurityManager(new ExitTrap());
        try {
            r.run();
            // fail() throws AssertionError, which the catch below does not take, so a run that
            // never exits fails the test. The finally restores the previous manager either way.
            fail("System.exit no llamado");
        } catch (ExitCalled e) {
            // esperado
        } finally {
            System.setSecurityManager(old);
        }
    }
}
