/*
 * Holds one snapshot of four Kerberos-related system properties: realm, KDC, config file and
 * useSubjectCredsOnly. A snapshot is either read from the running JVM or built from caller values,
 * and can be written back, which also refreshes the Kerberos Config. Blank and null values are
 * both stored as null, so two snapshots compare equal whenever they agree on what is set. Writing
 * a null clears the property instead of setting an empty string.
 */
package eu.obsavo.security;

import java.util.Objects;

import sun.security.krb5.Config;
import sun.security.krb5.KrbException;

/**
 * This class encapsulates the handling of normalizing kerberos properties and accessing/modifying the respective system properties in a synchronized
 * way.
 */
class ObsavoKerberosProperties {

    public final String realm;

    public final String kdc;

    public final String krbConfFile;

    public final String useSubjectCreds;

    public ObsavoKerberosProperties() {
        synchronized (System.class) {
            realm = normalise(System.getProperty("java.security.krb5.realm"));
            kdc = normalise(System.getProperty("java.security.krb5.kdc"));
            krbConfFile = normalise(System.getProperty("java.security.krb5.conf"));
            useSubjectCreds = normalise(System.getProperty("javax.security.auth.useSubjectCredsOnly"));
        }
    }

    public ObsavoKerberosProperties(final String realm, final String kdc, final String krbConfFile) {
        this.realm = normalise(realm);
        this.kdc = normalise(kdc);
        this.krbConfFile = normalise(krbConfFile);
        // Requested settings always force useSubjectCredsOnly to "true", which is also what a
        // snapshot of the system must show for equals to match.
        this.useSubjectCreds = "true";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ObsavoKerberosProperties that = (ObsavoKerberosProperties) o;
        if (!Objects.equals(realm, that.realm)) {
            return false;
        }
        if (!Objects.equals(kdc, that.kdc)) {
            return false;
        }
        if (!Objects.equals(krbConfFile, that.krbConfFile)) {
            return false;
        }
        return Objects.equals(useSubjectCreds, that.useSubjectCreds);
    }

    @Override
    public int hashCode() {
        // Null fields concatenate as the text "null", which keeps the hash defined and consistent
        // with equals.
        return (realm + kdc + krbConfFile + useSubjectCreds).hashCode();
    }

    public void setForSystem() throws KrbException {
        synchronized (System.class) {
            setProperty("java.security.krb5.realm", realm);
            setProperty("java.security.krb5.kdc", kdc);
            setProperty("java.security.krb5.conf", krbConfFile);
            setProperty("javax.security.auth.useSubjectCredsOnly", useSubjectCreds);
            // Refreshing after all four writes rebuilds the Kerberos Config from the complete new
            // set rather than a partial one.
            Config.refresh();
        }
    }

    private static String normalise(final String value) {
        return value != null && !value.isBlank() ? value : null;
    }

    private static void setProperty(final String key, final String propertyValue) {
        if (propertyValue == null || propertyValue.isBlank()) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, propertyValue);
        }
    }
}
