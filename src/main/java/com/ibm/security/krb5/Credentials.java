/*
 * Holds the keys of a Kerberos credential: a session key for a client ticket, or a set of
 * long-term service keys looked up by encryption type. Of the constructors' many arguments, only
 * the session key or the service keys are kept, and getServiceCreds always throws.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.File;
import java.net.InetAddress;
import java.util.Date;

/**
 * Kerberos credentials: a session key and, for a service, its own keys.
 */
public class Credentials {

    private EncryptionKey sessionKey;
    private EncryptionKey[] serviceKeys;

    public Credentials(byte[] encodedTicket, String client, String server, byte[] sessionKey, int sessionKeyType,
                       boolean[] flags, Date authTime, Date startTime, Date endTime, Date renewTill,
                       InetAddress[] addresses) throws KrbException {
        // Wraps the raw session key bytes in an EncryptionKey with no key version number. The
        // ticket, names, flags, times and addresses are not stored.
        this.sessionKey = new EncryptionKey(sessionKey, sessionKeyType, null);
    }

    public Credentials(String principal, EncryptionKey[] serviceKeys) throws KrbException {
        this.serviceKeys = serviceKeys;
    }

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
                       TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
                       KerberosTime renewTill, HostAddresses addresses) {
        this.sessionKey = sessionKey;
    }

    // The key table is not read: no path reaches it while the hidden strings are empty.
    public static Credentials getServiceCreds(String servicePrincipal, File keyTab) throws KrbException {
        throw new KrbException(0, "the key table reader is " + KrbException.NOT_BUILT, true);
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public void setServiceKeys(EncryptionKey[] serviceKeys) {
        this.serviceKeys = serviceKeys;
    }

    /**
     * Returns the first service key whose encryption type equals eType. It returns null when no
     * keys were set or none match. When two keys share a type, array order decides which one comes
     * back.
     */
    public EncryptionKey getServiceKey(int eType) {
        if (serviceKeys != null) {
            for (EncryptionKey key : serviceKeys) {
                if (key.getEType() == eType) {
                    return key;
                }
            }
        }
        return null;
    }
}
