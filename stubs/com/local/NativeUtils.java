// Stand-in for the app's JNI library com.local.NativeUtils (native code not in this project).
package com.local;

public class NativeUtils {

    /**
     * Sends the process SIGTERM (what Process.destroy() sends on a desktop JVM).
     */
    public static void sigtermCompat(Process process) throws Exception {
        process.destroy();
    }
}
