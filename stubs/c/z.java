// Thin stand-in: okhttp3.Response under its shrunk name; hands the work on to OkHttp.
package c;

import okhttp3.Response;

public final class z {
    private final Response response;

    z(Response response) {
        this.response = response;
    }

    /** body */
    public aa g() {
        return new aa(response.body());
    }

    /** isSuccessful */
    public boolean c() {
        return response.isSuccessful();
    }

    /** code */
    public int b() {
        return response.code();
    }
}
