/*
 * Stand-in for com.ibm.misc.HexDumpEncoder, a class of the JDK this library
 * was written for, which the JDK here does not have. Own code, written from
 * its callers: encodeBuffer gives a hex dump of the bytes.
 */
package com.ibm.misc;

public class HexDumpEncoder {

    /**
     * A hex dump, 16 bytes a line: the offset, the bytes in hex, then the
     * bytes as printable ASCII ('.' for the others).
     */
    public String encodeBuffer(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int line = 0; line < data.length; line += 16) {
            StringBuilder text = new StringBuilder();
            out.append(String.format("%04X:", line));
            for (int i = line; i < line + 16; i++) {
                if (i < data.length) {
                    out.append(String.format(" %02X", data[i] & 0xFF));
                    text.append((data[i] >= 0x20 && data[i] < 0x7F) ? (char) data[i] : '.');
                } else {
                    out.append("   ");
                }
            }
            out.append("  ").append(text).append(System.lineSeparator());
        }
        return out.toString();
    }
}
