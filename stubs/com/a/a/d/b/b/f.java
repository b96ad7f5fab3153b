// Thin stand-in: Glide 3's InternalCacheDiskCacheFactory under its shrunk name.
package com.a.a.d.b.b;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

public final class f implements DiskCache.Factory {
    private final InternalCacheDiskCacheFactory factory;

    public f(Context context, int diskCacheSize) {
        factory = new InternalCacheDiskCacheFactory(context, diskCacheSize);
    }

    @Override
    public DiskCache build() {
        return factory.build();
    }
}
