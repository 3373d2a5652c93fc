package eu.obsavo.security;

import java.util.Objects;

/**
 * A Kerberos principal name with the path of its keytab. A null keytab path marks a principal
 * that is never re-logged in.
 */
public class PrincipalWithCredentials {
    private final String principal;
    private final String keytabPath;

    /**
     * Creates the pair.
     *
     * @param principal the principal name
     * @param keytabPath the path of the principal's keytab, or null
     */
    public PrincipalWithCredentials(final String principal, final String keytabPath) {
        this.principal = principal;
        this.keytabPath = keytabPath;
    }

    /**
     * @return the principal name
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return the path of the keytab, or null
     */
    public String getKeytabPath() {
        return keytabPath;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PrincipalWithCredentials that = (PrincipalWithCredentials) o;
        return Objects.equals(principal, that.principal) && Objects.equals(keytabPath, that.keytabPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principal, keytabPath);
    }

    @Override
    public String toString() {
        return principal + " (keytab: " + keytabPath + ")";
    }
}
