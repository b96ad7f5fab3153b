// Thin stand-in: okhttp3.MediaType under its shrunk name; hands the work on to OkHttp.
package c;

import okhttp3.MediaType;

public final class t {
    final MediaType type;

    private t(MediaType type) {
        this.type = type;
    }

    /** parse */
    public static t a(String type) {
        return new t(MediaType.parse(type));
    }
}
