// Stand-in for a toast helper library (shrunk name) on android.widget.Toast.
package a.a.a.a;

import android.content.Context;
import android.widget.Toast;

public final class a_2 {
    private final Toast toast;

    private a_2(Toast toast) {
        this.toast = toast;
    }

    /** makeText */
    public static a_2 a(Context context, int resId, int duration) {
        return new a_2(Toast.makeText(context, resId, duration));
    }

    /** show */
    public void a() {
        toast.show();
    }
}
