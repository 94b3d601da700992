package com.ibm.security.jgss;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of a GSS-API initial context token (RFC 2743, 3.1): the tag
 * 0x60, a DER length, the mechanism's DER-encoded Oid, then the mechanism's
 * own token. Reading it leaves the stream at the start of that token.
 */
public class TokenHeader {

    private final Oid mechanism;
    private final int mechTokenLen;

    public TokenHeader(InputStream is) throws GSSException {
        try {
            if (is.read() != 0x60) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            int length = is.read();
            if (length >= 0x80) {
                int count = length & 0x7F;
                length = 0;
                while (count-- > 0) {
                    length = (length << 8) | is.read();
                }
            }
            mechanism = new Oid(is);
            mechTokenLen = length - mechanism.getDER().length;
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public int getMechTokenLen() {
        return mechTokenLen;
    }
}
