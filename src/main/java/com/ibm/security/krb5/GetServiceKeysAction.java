/*
 * Runs as a privileged action that collects every KerberosKey in the consumer's Subject whose
 * principal name equals the given name exactly. It returns null, never an empty array, both when
 * there is no Subject and when nothing matches, so callers need to test for null only.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Finds a service's keys among the private credentials of the consumer's
 * Subject; null when there are none.
 */
class GetServiceKeysAction implements PrivilegedExceptionAction {

    private final KerberosTokenConsumer consumer;
    private final String principal;

    GetServiceKeysAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    public Object run() {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null) {
            return null;
        }
        List<KerberosKey> keys = new ArrayList<KerberosKey>();
        for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
            if (principal.equals(key.getPrincipal().getName())) {
                keys.add(key);
            }
        }
        // The array keeps the iteration order of the Subject's credential set. For example, two
        // matching keys of different types give a two-element array.
        return keys.isEmpty() ? null : keys.toArray(new KerberosKey[0]);
    }
}
