// Stand-in for a small shell-command library (shrunk name): runs a command in "sh" and waits.
package b.a.a.b_2;

import java.io.File;

public final class a_2 {
    /** Runs the command; its output is discarded. */
    public static void a(String command) {
        try {
            new ProcessBuilder("sh", "-c", command).redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start().waitFor();
        } catch (Exception ignored) {
        }
    }
}
