/*
 * Logs in from a keytab against a MiniKdc in a temporary directory, once plainly and once as a
 * proxy for bob, and prints the user each action runs as. The plain login is kept in UgiRegistry
 * under its principal and keytab path, then the relogin thread is started, and finally the login
 * is removed and logged out. The KDC is stopped in the finally block even when a step fails.
 */
package eu.obsavo.security.example;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

import eu.obsavo.security.LoginTools;
import eu.obsavo.security.PrincipalWithCredentials;
import eu.obsavo.security.UgiRegistry;
import eu.obsavo.security.UgiWrapper;

/**
 * Example caller: logs in from a keytab against a local KDC, plainly and impersonating a user,
 * keeps the login in UgiRegistry and runs an action as that user.
 */
public class KerberosLoginExample {

    /**
     * @param args none
     * @throws Exception when a step fails
     */
    public static void main(String[] args) throws Exception {
        File workDir = Files.createTempDirectory("kdc").toFile();
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), workDir);
        kdc.start();
        try {
            File keytab = new File(workDir, "alice.keytab");
            kdc.createPrincipal(keytab, "alice");
            String principal = "alice@" + kdc.getRealm();

            LoginTools.updateKerberosConfig(KerberosLoginExample.class.getClassLoader(),
                    Map.of("hadoop.security.authentication", "kerberos"),
                    null, null, kdc.getKrb5conf().getAbsolutePath());

            PrivilegedExceptionAction<String> whoAmI = () -> UserGroupInformation.getCurrentUser().toString();
            PrincipalWithCredentials credentials = new PrincipalWithCredentials(principal, keytab.getPath());
            UgiRegistry.put(credentials, UgiWrapper.doSecureLogin(principal, keytab.getPath(), null));
            System.out.println("Logged in:    " + UgiRegistry.get(credentials).doAs(whoAmI));

            // This proxy login is not put into the registry and serves only the one action below.
            UgiWrapper proxy = UgiWrapper.doSecureLogin(principal, keytab.getPath(), "bob");
            System.out.println("Impersonated: " + proxy.doAs(whoAmI));

            UgiRegistry.startReloginThread(Logger.getLogger(KerberosLoginExample.class));

            // remove returns the registered wrapper, which is then logged out from its keytab.
            UgiRegistry.remove(credentials).logoutUserFromKeytab();
            System.out.println("Logged out:   " + credentials);
        } finally {
            kdc.stop();
        }
    }
}
