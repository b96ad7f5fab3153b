// Thin stand-in: Glide 3's ModelLoader under its shrunk name (adapted by com.a.a.g_2).
package com.a.a.d.c;

import com.a.a.d.a.c_2;

public interface l<T, Y> {
    /** getResourceFetcher */
    c_2<Y> a(T model, int width, int height);
}
