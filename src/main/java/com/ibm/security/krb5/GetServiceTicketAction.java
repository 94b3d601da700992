package com.ibm.security.krb5;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Finds a ticket of the service among the private credentials of the
 * consumer's Subject; null when there is none.
 */
class GetServiceTicketAction implements PrivilegedExceptionAction {

    private final KerberosTokenConsumer consumer;
    private final String principal;

    GetServiceTicketAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    public Object run() {
        Subject subject = KerberosTokenConsumer.getSubject(consumer);
        if (subject == null) {
            return null;
        }
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (principal.equals(ticket.getClient().getName())) {
                return ticket;
            }
        }
        return null;
    }
}
