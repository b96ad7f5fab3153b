// Thin stand-in: okhttp3.Callback under its shrunk name (called by c.e).
package c;

import java.io.IOException;

public interface f {
    /** onFailure */
    void a(e call, IOException error);

    /** onResponse */
    void a(e call, z response) throws IOException;
}
