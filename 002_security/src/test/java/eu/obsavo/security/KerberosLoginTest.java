/*
 * Runs logins against a MiniKdc started once for the whole class, with a keytab for alice, and
 * checks UgiWrapper and UgiRegistry: keytab logins, proxy logins, remote users, the registry's
 * lookup and relogin, and the relogin thread. The KDC's krb5 file and Kerberos authentication are
 * set through LoginTools before any test runs. Actions run through doAs, and WHO_AM_I reports the
 * user that Hadoop sees inside them.
 */
package eu.obsavo.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosLoginTest {

    /**
     * Called inside doAs, it returns the user that the wrapper makes current, together with its
     * auth method.
     */
    private static final PrivilegedExceptionAction<String> WHO_AM_I =
            () -> UserGroupInformation.getCurrentUser().toString();

    private static MiniKdc kdc;
    private static String principal;
    private static String keytab;

    @BeforeAll
    static void startKdc(@TempDir File dir) throws Exception {
        kdc = new MiniKdc(MiniKdc.createConf(), dir);
        kdc.start();
        keytab = new File(dir, "alice.keytab").getPath();
        kdc.createPrincipal(new File(keytab), "alice");
        principal = "alice@" + kdc.getRealm();
        LoginTools.updateKerberosConfig(KerberosLoginTest.class.getClassLoader(),
                Map.of("hadoop.security.authentication", "kerberos"), null, null, kdc.getKrb5conf().getPath());
    }

    @AfterAll
    static void stopKdc() {
        kdc.stop();
    }

    @AfterEach
    void clearRegistry() {
        // UgiRegistry is static, so without this, entries put by one test would be seen by the
        // next.
        UgiRegistry.clear();
    }

    @Test
    void keytabLoginRunsActionsAsThePrincipalAndLogsOut() throws Exception {
        UgiWrapper ugi = UgiWrapper.doSecureLogin(principal, keytab, null);
        assertEquals(principal, ugi.getUserName());
        assertEquals(principal + " (auth:KERBEROS)", ugi.doAs(WHO_AM_I));
        assertEquals(principal, ugi.doAs((PrivilegedAction<String>) ugi::getUserName));

        // There is one Kerberos ticket after login, and logging out from the keytab removes it
        // from the Subject.
        assertEquals(1, tickets(ugi));
        ugi.logoutUserFromKeytab();
        assertEquals(0, tickets(ugi));
    }

    private static int tickets(UgiWrapper ugi) throws Exception {
        // Inside doAs the access control context carries the wrapper's Subject, and the tickets
        // are among its private credentials.
        return ugi.doAs((PrivilegedExceptionAction<Integer>) () -> Subject.getSubject(AccessController.getContext())
                .getPrivateCredentials(KerberosTicket.class).size());
    }

    @Test
    void impersonatingLoginIsAProxyOverThePrincipal() throws Exception {
        UgiWrapper ugi = UgiWrapper.doSecureLogin(principal, keytab, "bob");
        assertEquals("bob (auth:PROXY) via " + principal + " (auth:KERBEROS)", ugi.doAs(WHO_AM_I));
    }

    @Test
    void wrongKeytabFailsWithTheIOExceptionAsCause() {
        // The keytab holds no key for mallory, so the login fails, and its IOException arrives
        // wrapped in a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> UgiWrapper.doSecureLogin("mallory@" + kdc.getRealm(), keytab, null));
        assertInstanceOf(IOException.class, e.getCause());
    }

    @Test
    void remoteUserAndProxyOverIt() throws Exception {
        UgiWrapper ugi = UgiWrapper.createRemoteUser("carol");
        assertEquals("carol (auth:SIMPLE)", ugi.doAs(WHO_AM_I));
        // setImpersonatdUser returns the same wrapper, and later doAs calls run as dave proxied by
        // carol.
        assertSame(ugi, ugi.setImpersonatdUser("dave"));
        assertEquals("dave (auth:PROXY) via carol (auth:SIMPLE)", ugi.doAs(WHO_AM_I));
    }

    @Test
    void registryKeepsLoginsAndLeavesFreshOnesAlone() throws Exception {
        PrincipalWithCredentials credentials = new PrincipalWithCredentials(principal, keytab);
        UgiWrapper ugi = UgiWrapper.doSecureLogin(principal, keytab, null);
        UgiRegistry.put(credentials, ugi);
        // A new but equal PrincipalWithCredentials finds the entry, so lookup goes by principal
        // and keytab path, not by identity.
        assertSame(ugi, UgiRegistry.get(new PrincipalWithCredentials(principal, keytab)));

        Logger logger = Logger.getLogger(getClass());
        // Relogin is asked for a registered login, an unregistered principal without a keytab and
        // one with a keytab, using both log4j and java.util.logging loggers. None of these calls
        // records a relogin on the fresh login.
        UgiRegistry.reloginIfNecessary(credentials, logger);
        UgiRegistry.reloginIfNecessary(new PrincipalWithCredentials("bob", null), logger);
        UgiRegistry.reloginIfNecessary(new PrincipalWithCredentials("bob", keytab),
                java.util.logging.Logger.getLogger("test"));
        assertNull(ugi.getLastRelogin());

        assertSame(ugi, UgiRegistry.remove(credentials));
        assertNull(UgiRegistry.get(credentials));
    }

    @Test
    void reloginThreadIsStartedOnce() {
        UgiRegistry.startReloginThread(Logger.getLogger(getClass()));
        // A second start, here with a java.util.logging logger, still leaves only the one thread
        // that the first call started.
        UgiRegistry.startReloginThread(java.util.logging.Logger.getLogger("test"));

        Thread[] threads = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith(UgiRegistry.RELOGIN_THREAD_NAME_PREFIX))
                .toArray(Thread[]::new);
        assertEquals(1, threads.length);
        assertEquals("UGI Re-login mrhdfs", threads[0].getName());
        assertTrue(threads[0].isDaemon());
    }
}
