// Thin stand-in: commons-codec's DigestUtils under its shrunk name.
package org.apache.a.a.b;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;

public final class a_2 {
    /** md5 */
    public static byte[] a(InputStream data) throws IOException {
        return DigestUtils.md5(data);
    }
}
