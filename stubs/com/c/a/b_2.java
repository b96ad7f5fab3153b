// Stand-in for a runtime-permission library's result callback (shrunk name).
package com.c.a;

import java.util.List;

public interface b_2 {
    /** Some or all requested permissions are granted; all is true when every one is. */
    void a(List<String> granted, boolean all);

    /** Some permissions are denied; never is true when one may not be asked for again. */
    void b(List<String> denied, boolean never);
}
