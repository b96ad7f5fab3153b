/*
 * Keeps the mask in a static field backed by the "account" preferences. setFlags updates both, and
 * load copies the stored value back into the field. The two checks test single bits of whatever
 * was last set or loaded.
 */
package cc.garmenix.yunfan.config;

import android.content.Context;

/**
 * Which recharge page the main screen offers: bit 2 the native plan grid, bit 4 the web plan
 * list (bit 4 wins). The start-up control request sets the mask; it is kept in the prefs, so the
 * next start reads it before the main screen is built.
 */
public class TunnelFlags {
    private static final String KEY = "recharge_flags";
    /** Until the server says otherwise the native recharge page is offered. */
    private static final int DEFAULT_FLAGS = 2;

    private static int flags = DEFAULT_FLAGS;

    public static boolean isFlag2Set() {
        // Example: a mask of 6 makes both checks true, and a mask of 0 makes both false.
        return (flags & 2) != 0;
    }

    public static boolean isFlag4Set() {
        return (flags & 4) != 0;
    }

    /** Takes the mask the server sent and keeps it for the next start. */
    public static void setFlags(Context context, int mask) {
        flags = mask;
        // apply writes in the background, but the field already holds the mask, so this process
        // sees it at once.
        context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putInt(KEY, mask).apply();
    }

    /** Reads the mask kept by the last start. */
    public static void load(Context context) {
        flags = context.getSharedPreferences("account", Context.MODE_PRIVATE).getInt(KEY, DEFAULT_FLAGS);
    }
}
