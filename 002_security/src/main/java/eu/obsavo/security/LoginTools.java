/*
 * Resolves and applies Kerberos settings that live in JVM-wide system properties, guarding every
 * read and write with the System.class monitor so threads never see a half-set mix.
 * readKerberosConfig puts the requested realm, KDC and config file in place only long enough to
 * build a Config, then restores the earlier values. The updateKerberosConfig overloads set the
 * values for good and can also hand a Hadoop configuration to UserGroupInformation. Reading,
 * normalising and writing the properties is delegated to ObsavoKerberosProperties.
 */
package eu.obsavo.security;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * A class that helps to deal with the complicated semantics of handling Kerberos authentication.
 */
public class LoginTools {

    /**
     * The requested snapshot always carries useSubjectCredsOnly "true", so the shortcut is only
     * taken when the system property already says so too; blank arguments count as unset.
     */
    public static Config readKerberosConfig(final String realm, final String kdc, final String krbConfFile) throws KrbException {
        synchronized (System.class) {
            final ObsavoKerberosProperties current = new ObsavoKerberosProperties();
            final ObsavoKerberosProperties requested = new ObsavoKerberosProperties(realm, kdc, krbConfFile);
            if (current.equals(requested)) {
                return Config.getInstance();
            } else {
                try {
                    requested.setForSystem();
                    return Config.getInstance();
                } finally {
                    // restoring original state of system properties before releasing lock
                    try {
                        // Runs even if setting or refreshing failed, so the snapshot taken on
                        // entry is put back; a failure here is dropped so it cannot replace the
                        // returned Config or the first exception.
                        current.setForSystem();
                    } catch (final KrbException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Sets the requested Kerberos system properties and, if given, the Hadoop configuration for UserGroupInformation.
     * Also called from updateKerberosConfig(ClassLoader, Map, ...).
     */
    public static void updateKerberosConfig(final Configuration conf, final String realm, final String kdc, final String krbConfFile) throws KrbException {
        synchronized (System.class) {
            final ObsavoKerberosProperties requested = new ObsavoKerberosProperties(realm, kdc, krbConfFile);
            requested.setForSystem();
            if (conf != null) {
                UserGroupInformation.setConfiguration(conf);
            }
        }
    }

    public static void updateKerberosConfig(final ClassLoader classLoader, final Map<String, String> conf, final String realm, final String kdc, final String krbConfFile) throws KrbException {
        final Configuration hadoopConf = new Configuration();
        // A null conf map fails here with NullPointerException before any system property is
        // touched.
        for (final Map.Entry<String, String> e : conf.entrySet()) {
            hadoopConf.set(e.getKey(), e.getValue());
        }
        hadoopConf.setClassLoader(classLoader);
        updateKerberosConfig(hadoopConf, realm, kdc, krbConfFile);
    }
}
