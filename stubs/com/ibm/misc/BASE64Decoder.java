/*
 * Stand-in for com.ibm.misc.BASE64Decoder, a class of the JDK this library
 * was written for, which the JDK here does not have. It hands the work to
 * java.util.Base64 (the MIME decoder, which passes over line breaks).
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
