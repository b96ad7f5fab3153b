// Thin stand-in: Glide 3's ModelLoaderFactory under its shrunk name (adapted by com.a.a.g_2).
package com.a.a.d.c;

import android.content.Context;

public interface m<T, Y> {
    /** build */
    l<T, Y> a(Context context, c_2 factories);

    /** teardown */
    void a();
}
