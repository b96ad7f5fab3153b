// Thin stand-in: Glide 3's DataFetcher under its shrunk name; Glide calls the real methods,
// which hand on to the shrunk ones the app implements.
package com.a.a.d.a;

import com.a.a.i_2;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

public interface c_2<T> extends DataFetcher<T> {
    /** loadData */
    T b(i_2 priority) throws Exception;

    /** cleanup */
    void a();

    /** getId */
    String b();

    /** cancel */
    void c();

    @Override
    default T loadData(Priority priority) throws Exception {
        return b(i_2.valueOf(priority.name()));
    }

    @Override
    default void cleanup() {
        a();
    }

    @Override
    default String getId() {
        return b();
    }

    @Override
    default void cancel() {
        c();
    }
}
