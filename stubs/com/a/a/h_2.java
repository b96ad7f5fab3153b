// Thin stand-in: com.bumptech.glide.GlideBuilder under its shrunk name.
package com.a.a;

import com.a.a.d.b.b.f;
import com.bumptech.glide.GlideBuilder;

public class h_2 {
    private final GlideBuilder builder;

    public h_2(GlideBuilder builder) {
        this.builder = builder;
    }

    /** setDiskCache */
    public h_2 a(f diskCache) {
        builder.setDiskCache(diskCache);
        return this;
    }
}
