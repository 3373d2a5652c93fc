/*
 * Checks LoginTools against the JVM's Kerberos system properties and Hadoop's security switch. The
 * properties present when each test instance is built are put back after each test, and each test
 * starts from a fresh Hadoop Configuration with simple authentication.
 */
package eu.obsavo.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sun.security.krb5.Config;

class LoginToolsTest {

    private final ObsavoKerberosProperties before = new ObsavoKerberosProperties();

    @BeforeEach
    void simpleAuthentication() {
        UserGroupInformation.setConfiguration(new Configuration());
    }

    @AfterEach
    void restore() throws Exception {
        before.setForSystem();
    }

    @Test
    void readKerberosConfigLeavesPropertiesAsTheyWere() throws Exception {
        System.setProperty("java.security.krb5.realm", "OLD.ORG");
        System.setProperty("java.security.krb5.kdc", "kdc.old.org");

        // The returned Config has the given realm and KDC, while the system properties and the
        // JVM's global Config keep the old values.
        Config config = LoginTools.readKerberosConfig("TEST.ORG", "kdc.test.org", null);

        assertEquals("TEST.ORG", config.getDefaultRealm());
        assertEquals("kdc.test.org", config.getKDCList("TEST.ORG"));
        assertEquals("OLD.ORG", System.getProperty("java.security.krb5.realm"));
        assertEquals("kdc.old.org", System.getProperty("java.security.krb5.kdc"));
        assertEquals("OLD.ORG", Config.getInstance().getDefaultRealm());
    }

    @Test
    void updateKerberosConfigSetsPropertiesAndHadoopConfiguration() throws Exception {
        // A blank krb5 path leaves java.security.krb5.conf unset, and a null Configuration leaves
        // Hadoop security off.
        LoginTools.updateKerberosConfig((Configuration) null, "TEST.ORG", "kdc.test.org", " ");
        assertEquals("TEST.ORG", System.getProperty("java.security.krb5.realm"));
        assertEquals("kdc.test.org", System.getProperty("java.security.krb5.kdc"));
        assertNull(System.getProperty("java.security.krb5.conf"));
        assertEquals("true", System.getProperty("javax.security.auth.useSubjectCredsOnly"));
        assertFalse(UserGroupInformation.isSecurityEnabled());

        // The overload that takes a class loader and a map applies the map's settings, here
        // switching Hadoop to Kerberos authentication.
        LoginTools.updateKerberosConfig(getClass().getClassLoader(),
                Map.of("hadoop.security.authentication", "kerberos"), "TEST.ORG", "kdc.test.org", null);
        assertTrue(UserGroupInformation.isSecurityEnabled());
    }
}
