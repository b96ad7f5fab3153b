// Stand-in for a view-hierarchy server that a desktop debugging tool talks to (debug builds only):
// it serves nothing.
package com.b;

import android.app.Activity;
import android.content.Context;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** get */
    public static a_2 a(Context context) {
        return INSTANCE;
    }

    /** addWindow */
    public void a(Activity activity) {
    }

    /** removeWindow */
    public void b(Activity activity) {
    }

    /** setFocusedWindow */
    public void c(Activity activity) {
    }
}
