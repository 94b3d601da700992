/*
 * Example: a host's part, through the library's own classes. It prints what
 * each call returns or throws, and so shows where the hidden strings, empty at
 * run time, stop each call. Run it from the project's root after the build:
 *
 *     java -cp target/classes example/Example.java
 */
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.krb5.KerberosTokenConsumer;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.GSSName;

public class Example {

    interface Call {
        Object run() throws Throwable;
    }

    static void show(String what, Call call) {
        try {
            System.out.println(what + " returned " + call.run());
        } catch (Throwable t) {
            System.out.println(what + " threw " + t + ((t.getCause() != null) ? ", caused by " + t.getCause() : ""));
        }
    }

    public static void main(String[] args) throws Exception {
        GSSManagerImpl manager = new GSSManagerImpl();
        show("getMechs()", () -> Arrays.toString(manager.getMechs()));
        show("createName(\"HTTP@localhost\", NT_HOSTBASED_SERVICE)",
                () -> manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE));

        // The consumer reads each argument under its hidden key, which is "" at run time.
        byte[] apReq = {0x6E, 0x03, 0x02, 0x01, 0x05};
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("", Base64.getEncoder().encodeToString(apReq));
        KerberosTokenConsumer consumer = new KerberosTokenConsumer();
        show("KerberosTokenConsumer.init({\"\": base64 token})", () -> {
            consumer.init(arguments);
            return "normally";
        });

        Debug debug = new Debug();
        debug.set(Debug.OPTS_CAT_CONTEXT);
        show("Debug.out(OPTS_CAT_CONTEXT, ...)", () -> {
            debug.out(Debug.OPTS_CAT_CONTEXT, "a line traced by the example");
            return "normally";
        });
    }
}
