// Thin stand-in: com.bumptech.glide.Glide under its shrunk name, with the request chain the app
// calls (RequestManager and DrawableRequestBuilder); hands the work on to Glide 3.
package com.a.a;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.a.a.d.b.b_2;
import com.a.a.d.c.c_2;
import com.a.a.d.c.d_2;
import com.a.a.d.c.l;
import com.a.a.d.c.m;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

public class g_2 {
    private final Glide glide;

    public g_2(Glide glide) {
        this.glide = glide;
    }

    /** register: the app's loader for (shrunk) GlideUrl serves Glide's GlideUrl models. */
    public <Y> void a(Class<d_2> modelClass, Class<Y> resourceClass, final m<d_2, Y> factory) {
        glide.register(GlideUrl.class, resourceClass, new ModelLoaderFactory<GlideUrl, Y>() {
            @Override
            public ModelLoader<GlideUrl, Y> build(Context context, GenericLoaderFactory factories) {
                final l<d_2, Y> loader = factory.a(context, new c_2());
                return (model, width, height) -> loader.a(new d_2(model), width, height);
            }

            @Override
            public void teardown() {
                factory.a();
            }
        });
    }

    /** Glide.with */
    public static Manager b(Context context) {
        return new Manager(Glide.with(context));
    }

    /** RequestManager */
    public static final class Manager {
        private final RequestManager manager;

        Manager(RequestManager manager) {
            this.manager = manager;
        }

        /** load */
        public Request a(Integer resourceId) {
            return new Request(manager.load(resourceId));
        }

        /** load */
        public Request a(String url) {
            return new Request(manager.load(url));
        }

        /** load */
        public Request a(Uri uri) {
            return new Request(manager.load(uri));
        }
    }

    /** DrawableRequestBuilder */
    public static final class Request {
        private final DrawableRequestBuilder<?> builder;

        Request(DrawableRequestBuilder<?> builder) {
            this.builder = builder;
        }

        /** diskCacheStrategy */
        public Request a(b_2 strategy) {
            builder.diskCacheStrategy(DiskCacheStrategy.valueOf(strategy.name()));
            return this;
        }

        /** placeholder */
        public Request a(int resourceId) {
            builder.placeholder(resourceId);
            return this;
        }

        /** dontAnimate */
        public Request d() {
            builder.dontAnimate();
            return this;
        }

        /** skipMemoryCache */
        public Request a(boolean skip) {
            builder.skipMemoryCache(skip);
            return this;
        }

        /** into */
        public void a(ImageView view) {
            builder.into(view);
        }
    }
}
