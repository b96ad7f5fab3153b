// Thin stand-in: Glide 3's ContentLengthInputStream under its shrunk name.
package com.a.a.j;

import com.bumptech.glide.util.ContentLengthInputStream;

import java.io.InputStream;

public final class b_2 {
    /** obtain */
    public static InputStream a(InputStream other, long contentLength) {
        return ContentLengthInputStream.obtain(other, contentLength);
    }
}
