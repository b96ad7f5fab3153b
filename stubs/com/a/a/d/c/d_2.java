// Thin stand-in: Glide 3's GlideUrl under its shrunk name; wraps the real one Glide loads.
package com.a.a.d.c;

import com.bumptech.glide.load.model.GlideUrl;

import java.util.Map;

public class d_2 {
    private final GlideUrl url;

    public d_2(GlideUrl url) {
        this.url = url;
    }

    /** toStringUrl */
    public String b() {
        return url.toStringUrl();
    }

    /** getHeaders */
    public Map<String, String> c() {
        return url.getHeaders();
    }

    /** getCacheKey */
    public String d() {
        return url.getCacheKey();
    }
}
