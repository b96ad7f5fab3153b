// Thin stand-in: okhttp3.Request under its shrunk name; hands the work on to OkHttp.
package c;

import okhttp3.Request;

public final class x {
    final Request request;

    x(Request request) {
        this.request = request;
    }

    /** Request.Builder */
    public static class a_2 {
        private final Request.Builder builder = new Request.Builder();

        /** url */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** addHeader */
        public a_2 b(String name, String value) {
            builder.addHeader(name, value);
            return this;
        }

        /** get */
        public a_2 a() {
            builder.get();
            return this;
        }

        /** post */
        public a_2 a(y body) {
            builder.post(body.body);
            return this;
        }

        /** build */
        public x c() {
            return new x(builder.build());
        }
    }
}
