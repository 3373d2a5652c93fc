/*
 * Keeps a process-wide map from principals to wrapped UserGroupInformation instances and renews
 * keytab logins for them. Renewal happens on demand when the last one is more than 20 minutes old,
 * or from one shared daemon thread that walks every entry about every 10 minutes. Renewal holds
 * the UserGroupInformation.class monitor from UgiWrapper.getLock(), and the background pass also
 * takes the map's monitor, in that order. Where Hadoop has static keytabPrincipal and keytabFile
 * fields, they are found by reflection when the thread starts and pointed at each principal before
 * its renewal.
 */
package eu.obsavo.security;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class UgiRegistry {

    public static final String RELOGIN_THREAD_NAME_PREFIX = "UGI Re-login";

    /**
     * Keys rely on PrincipalWithCredentials equality; single calls are thread-safe, and the
     * background pass additionally synchronizes on this map while iterating.
     */
    public static final Map<PrincipalWithCredentials, UgiWrapper> principalToUGI = new ConcurrentHashMap<>();

    /**
     * A static reference to the re-login thread. It is used in a synchronized block by a single thread only (single writer) and the field is declared to be volatile
     * (reader).
     */
    private static volatile Thread reloginThread;

    /**
     * Stays null unless startReloginThread found the field; relogin only touches the static fields
     * when both this and ugiKeytabFileField are set.
     */
    private static Field ugiKeytabPrincipalField;

    private static Field ugiKeytabFileField;

    /**
     * Common logging surface so the same renewal code can write to either log4j or
     * java.util.logging.
     */
    private interface Log {
        void error(String msg);
        void error(String msg, Throwable t);
        void warn(String msg);
        void warn(String msg, Throwable t);
        void debug(String msg);
        void debug(String msg, Throwable t);
    }

    public static void put(PrincipalWithCredentials principal, UgiWrapper ugi) {
        principalToUGI.put(principal, ugi);
    }

    public static UgiWrapper get(PrincipalWithCredentials principal) {
        return principalToUGI.get(principal);
    }

    public static UgiWrapper remove(PrincipalWithCredentials principal) {
        return principalToUGI.remove(principal);
    }

    public static void clear() {
        principalToUGI.clear();
    }

    public static void reloginIfNecessary(PrincipalWithCredentials principal, Logger logger) throws IOException {
        reloginIfNecessary(principal, getLog(logger));
    }

    public static void reloginIfNecessary(PrincipalWithCredentials principal, java.util.logging.Logger logger) throws IOException {
        reloginIfNecessary(principal, getLog(logger));
    }
    /**
     * Re-login a registered keytab principal if its last re-login happened more than 20 minutes ago.
     */
    private static void reloginIfNecessary(PrincipalWithCredentials principal, Log log) throws IOException {
        // Cheap checks before locking: with no principal, no keytab or no registered wrapper there
        // is nothing to renew from a keytab.
        if (principal == null || principal.getKeytabPath() == null || get(principal) == null) {
            return;
        }

        // The registry is read again under the lock because another thread may have removed the
        // entry after the first check.
        synchronized (UgiWrapper.getLock()) {
            if (get(principal) != null) {
                final Long lastRelogin = get(principal).getLastRelogin();
                // lastRelogin is only stamped by relogin, so a wrapper that has never been through
                // a renewal is skipped here and left to the background thread.
                if (lastRelogin == null) {
                    // it was just created, no need to relogin...
                    return;
                }

                // explicitly re-login, if the last re-login was more than 20 minutes ago
                if (System.currentTimeMillis() - lastRelogin > 20 * 60 * 1000) {
                    // Example: last renewal at t and a call at t plus 21 minutes gives 1,260,000
                    // ms, above the 1,200,000 ms limit, so renewal runs; at t plus 19 minutes it
                    // does not.
                    relogin(principal, log);
                }
            }
        }
    }

    /**
     * Starts the shared re-login thread if it has not been started yet.
     */
    public static void startReloginThread(Logger logger) {
        startReloginThread(getLog(logger), "mrhdfs");
    }

    public static void startReloginThread(java.util.logging.Logger logger) {
        startReloginThread(getLog(logger), "hive");
    }

    /**
     * Double-checked start: the volatile read skips locking once a thread exists, and the second
     * check under the map's monitor lets only one caller create it. That first caller's name
     * becomes part of the thread name.
     */
    private static void startReloginThread(Log log, String name) {
        if (reloginThread == null) {
            synchronized(principalToUGI) {
                if (reloginThread == null) {
                    // initialize static fields
                    try {
                        // If either lookup fails, ugiKeytabFileField or both fields stay null, and
                        // relogin then skips the reflection step because it needs both.
                        ugiKeytabPrincipalField = UserGroupInformation.class.getDeclaredField("keytabPrincipal");
                        ugiKeytabPrincipalField.setAccessible(true);

                        ugiKeytabFileField = UserGroupInformation.class.getDeclaredField("keytabFile");
                        ugiKeytabFileField.setAccessible(true);
                        log.debug("Found static UGI fields, assuming hadoop 2.x");
                    } catch (NoSuchFieldException | SecurityException e) {
                        // that's fine for hadoop 3.x
                        log.debug("Could not found static UGI fields, assuming hadoop 3.x");
                    }

                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            while (!interrupted()) {
                                try {
                                    // Because the sleep comes first, the first pass runs 600,000
                                    // ms (10 minutes) after start, and later passes follow every
                                    // 10 minutes plus the time each pass takes.
                                    sleep(600 * 1000);
                                    log.debug("Re-login iteration: " + Thread.currentThread().getName());

                                    // The lock order is UserGroupInformation.class first, then the
                                    // map, so a pass never overlaps with logins or logouts made
                                    // through UgiWrapper.
                                    synchronized (UgiWrapper.getLock()) {
                                        synchronized (principalToUGI) {
                                            for (final PrincipalWithCredentials principal : principalToUGI.keySet()) {
                                                log.debug("Re-login for: " + principal);
                                                relogin(principal, log);
                                            }
                                            log.debug("Re-login done for all principals.");
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    log.debug("Interrupt received. Stopping token relogin thread.", e);
                                    return;
                                } catch (IOException e) {
                                    // log and ignore, the next iteration may recover
                                    log.warn("Ignoring an error which occurred during secure relogin.", e);
                                } catch (Throwable t) {
                                    // Any other failure ends the loop. reloginThread still
                                    // references the finished thread, so a later
                                    // startReloginThread only reports it through the log and does
                                    // not replace it.
                                    log.error("Unexpected exception during relogin. Cannot continue to maintain secure ctx.", t);
                                    return;
                                }
                            }
                        }
                    };
                    // Daemon so the thread does not keep the JVM alive on shutdown.
                    t.setDaemon(true);
                    t.setName(RELOGIN_THREAD_NAME_PREFIX + " " + name);
                    log.debug(String.format("Re-login Thread starting at %s: %s", Thread.currentThread().getStackTrace()[0].getClassName(), t.getName()));
                    t.start();
                    reloginThread = t;
                }
            }
        } else if (!reloginThread.isAlive()) {
            log.error(String.format("Relogin thread is in illegal state: %s", reloginThread.getName()));
        }
    }

    /**
     * Try to force re-login from keytab for the given principal. For proxy users the real user is re-logged in.
     * On hadoop 2.x the static keytab fields of UserGroupInformation are set to the principal's values first.
     */
    private static void relogin(PrincipalWithCredentials principal, Log log) throws IOException {
        if (principal == null || principal.getKeytabPath() == null) {
            return;
        }

        UserGroupInformation ugi = get(principal).getUgi();
        if (ugi == null) {
            return;
        }

        if (ugiKeytabPrincipalField != null && ugiKeytabFileField != null) {
            try {
                // in case someone else has modified the same globals for mixed hadoop 2.x and 3.x mode...
                if (!principal.getPrincipal().equals(ugiKeytabPrincipalField.get(null))) {
                    ugiKeytabPrincipalField.set(null, principal.getPrincipal());
                }

                if (!principal.getKeytabPath().equals(ugiKeytabFileField.get(null))) {
                    ugiKeytabFileField.set(null, principal.getKeytabPath());
                }
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // A failure to set the fields is only logged, and renewal still goes ahead with
                // whatever values they hold.
                log.debug("UGI static fields are not null, but failed to set them. " +
                        "Most likely there are mixed hadoop 2.x and 3.x connections present in the process.");
            }
        }

        UserGroupInformation toRelogin = ugi;
        // For a proxy user, renewal targets the real user it was created from.
        if (UserGroupInformation.AuthenticationMethod.PROXY == ugi.getAuthenticationMethod()) {
            toRelogin = ugi.getRealUser();
        }

        // Only keytab-based users are renewed, and the timestamp is stamped only after
        // checkTGTAndReloginFromKeytab returns without throwing, so an IOException leaves
        // lastRelogin unchanged.
        if (toRelogin.isFromKeytab()) {
            toRelogin.checkTGTAndReloginFromKeytab();
            get(principal).setLastRelogin();
        }
    }

    private static Log getLog(Logger logger) {
        return new Log() {
            @Override
            public void error(String msg) { logger.error(msg); }
            @Override
            public void warn(String msg) { logger.warn(msg); }
            @Override
            public void debug(String msg) { logger.debug(msg); }
            @Override
            public void error(String msg, Throwable t) { logger.error(msg, t); }
            @Override
            public void warn(String msg, Throwable t) { logger.warn(msg, t); }
            @Override
            public void debug(String msg, Throwable t) { logger.debug(msg, t); }
        };
    }

    /**
     * java.util.logging has no error or debug levels, so error maps to SEVERE, warn to WARNING and
     * debug to FINE.
     */
    private static Log getLog(java.util.logging.Logger logger) {
        return new Log() {
            @Override
            public void error(String msg) { logger.severe(msg); }
            @Override
            public void warn(String msg) { logger.warning(msg); }
            @Override
            public void debug(String msg) { logger.fine(msg); }
            @Override
            public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
            @Override
            public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
            @Override
            public void debug(String msg, Throwable t) { logger.log(Level.FINE, msg, t); }
        };
    }
}
