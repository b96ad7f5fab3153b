// Thin stand-in: commons-codec's Hex under its shrunk name.
package org.apache.a.a.a;

import org.apache.commons.codec.binary.Hex;

public final class a_2 {
    /** encodeHex */
    public static char[] a(byte[] data) {
        return Hex.encodeHex(data);
    }
}
