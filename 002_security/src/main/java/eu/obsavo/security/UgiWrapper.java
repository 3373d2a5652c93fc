package eu.obsavo.security;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Objects;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Intermediate class representing wrapped HDFS UserGroupInformation
 */
public class UgiWrapper {
    /**
     * Not final: setImpersonatdUser replaces it with a proxy user.
     */
    private UserGroupInformation ugi;
    /**
     * Null until the first successful keytab re-login. While null, UgiRegistry skips the timed
     * re-login.
     */
    private Long                 lastRelogin;

    /**
     * Creates a wrapper around the given ugi
     *
     * @param ugi UserGroupInformation instance
     */
    public UgiWrapper(final UserGroupInformation ugi){
        Objects.requireNonNull(ugi);
        this.ugi = ugi;
    }

    /**
     * Get base ugi instance
     *
     * @return UserGroupInformation instance
     */
    UserGroupInformation getUgi(){
        return ugi;
    }

    /**
     * Get user name from underlying ugi
     *
     * @return user name
     */
    public String getUserName() {
        return ugi.getUserName();
    }

    /**
     * Set time stamp of last attempt to relogin for this principal
     */
    public void setLastRelogin(){
        lastRelogin= System.currentTimeMillis();
    }

    /**
     * Get time stamp of last attempt to relogin for this principal
     *
     * @return time stamp in milliseconds
     */
    public Long getLastRelogin(){
        return lastRelogin;
    }

    /**
     * Replace the wrapped ugi with a proxy user for the given user
     *
     * @param impersonatedUser user name
     * @return UgiWrapper instance
     */
    public UgiWrapper setImpersonatdUser(final String impersonatedUser){
        // Wraps whatever ugi is current, so a second call nests a proxy inside a proxy.
        // lastRelogin is kept.
        ugi=UserGroupInformation.createProxyUser(impersonatedUser, ugi);
        return this;
    }

    /**
     * Run a generic PrivilegedExceptionAction through this ugi
     *
     * @param action PrivilegedExceptionAction undergoing execution
     * @return action return type
     */
    public <T> T doAs(final PrivilegedExceptionAction<T> action) throws IOException, InterruptedException {
        return ugi.doAs(action);
    }

    /**
     * Run a generic PrivilegedAction through this ugi
     *
     * @param action PrivilegedAction undergoing execution
     * @return action return type
     */
    public <T> T doAs(final PrivilegedAction<T> action) {
        return ugi.doAs(action);
    }

    /**
     * Factory method to create UgiWrapper instance for remote user
     *
     * @param userName user_name
     * @return UgiWrapper instance
     */
    public static UgiWrapper createRemoteUser(final String userName) {
        return new UgiWrapper(UserGroupInformation.createRemoteUser(userName));
    }

    /**
     * Lock object shared with the global UserGroupInformation context
     *
     * @return lock object
     */
    public static Object getLock(){
        // do not localize - cannot use simple local object
        return UserGroupInformation.class;
    }

    /**
     * Logout this ugi
     *
     * @throws IOException
     */
    public void logoutUserFromKeytab() throws IOException {
        // Uses the same UserGroupInformation.class monitor as the registry's re-login pass, so a
        // logout cannot interleave with a re-login. A proxy user holds no keytab credentials, so
        // its real user is logged out.
        synchronized(getLock()) {
            (ugi.getRealUser() != null ? ugi.getRealUser() : ugi).logoutUserFromKeytab();
        }
    }

    /**
     * Log in to secure Kerberos instance
     *
     * @param clientPrincipal What to log in as
     * @param keytabFile What to log in from
     * @param impersonatedUser What to log in for
     * @return UgiWrapper instance
     */
    public static UgiWrapper doSecureLogin(final String clientPrincipal, final String keytabFile, final String impersonatedUser) {
        // Serialised with re-login and logout through the shared lock.
        synchronized(getLock()) {
            try {
                UserGroupInformation ugi= UserGroupInformation.loginUserFromKeytabAndReturnUGI(clientPrincipal, keytabFile);
                // A null or empty impersonatedUser logs in as clientPrincipal itself.
                if ((impersonatedUser != null) && (!impersonatedUser.isEmpty())) {
                    ugi= UserGroupInformation.createProxyUser(impersonatedUser, ugi);
                }

                // lastRelogin starts null, so reloginIfNecessary skips this wrapper until the
                // background thread has re-logged it in once.
                return new UgiWrapper(ugi);
            } catch (final IOException ioe) {
                // Rethrown unchecked so callers need not declare IOException. The original is kept
                // as the cause.
                throw new RuntimeException("Error occured during secure login: " + ioe.getMessage(), ioe);
            }
        }
    }
}
