// Thin stand-in: okhttp3.Call under its shrunk name; hands the work on to OkHttp.
package c;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e {
    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /** execute */
    public z b() throws IOException {
        return new z(call.execute());
    }

    /** enqueue */
    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException error) {
                callback.a(e.this, error);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                callback.a(e.this, new z(response));
            }
        });
    }
}
