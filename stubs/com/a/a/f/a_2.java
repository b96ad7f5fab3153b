// Thin stand-in: Glide 3's GlideModule under its shrunk name; Glide calls the real methods,
// which hand on to the shrunk ones the app implements.
package com.a.a.f;

import android.content.Context;

import com.a.a.g_2;
import com.a.a.h_2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public interface a_2 extends GlideModule {
    /** registerComponents */
    void a(Context context, g_2 glide);

    /** applyOptions */
    void a(Context context, h_2 builder);

    @Override
    default void registerComponents(Context context, Glide glide) {
        a(context, new g_2(glide));
    }

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        a(context, new h_2(builder));
    }
}
