/*
 * Answers JAAS login callbacks with a fixed user name and password: name callbacks get the name,
 * password callbacks get the password, and any other kind of callback is refused.
 */
package com.ibm.security.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module with the user name and password given to the
 * KerberosTokenConsumer.
 */
class KerberosTokenConsumerCallbackHandler implements CallbackHandler {

    private final String userName;
    private final char[] password;

    KerberosTokenConsumerCallbackHandler(KerberosTokenConsumer consumer, String userName, char[] password) {
        this.userName = userName;
        // The password array is kept by reference, not copied, and the consumer argument is not
        // stored.
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in array order. An unsupported callback part-way through throws
        // after the earlier ones have already been filled in.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(userName);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
