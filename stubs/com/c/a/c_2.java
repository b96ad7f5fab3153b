// Stand-in for a runtime-permission library's permission names (shrunk name).
package com.c.a;

import android.Manifest;

public final class c_2 {
    /** Permission groups */
    public static final class a_2 {
        /** Storage */
        public static final String[] d = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
