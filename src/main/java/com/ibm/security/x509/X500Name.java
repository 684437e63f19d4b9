package com.ibm.security.x509;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.500 distinguished name given in its string form, read for its common name.
 */
public class X500Name {

    private String commonName;

    public X500Name(String name) {
        try {
            // the RDNs come last first: the most specific common name is read last
            for (Rdn rdn : new LdapName(name).getRdns())
                if (rdn.getType().equalsIgnoreCase("CN"))
                    commonName = rdn.getValue().toString();
        } catch (InvalidNameException e) {
            // a name that cannot be read has no common name
        }
    }

    /**
     * The most specific common name (CN), or null.
     */
    public String getCommonName() {
        return commonName;
    }
}
