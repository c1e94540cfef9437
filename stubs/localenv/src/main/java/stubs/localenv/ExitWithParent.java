/*
 * A daemon thread reads stdin to its end, then exits; main reflectively invokes the target's main.
 */
package stubs.localenv;

import java.io.IOException;
import java.util.Arrays;

/**
 * Part of the local environment launcher: runs another main class (first argument, the rest are its arguments)
 * in a child JVM and ends that JVM when its stdin closes, i.e. when the launcher that holds the pipe is gone.
 * Uses the JDK only, so the launcher's classes dir is all it adds to the child's classpath.
 */
public final class ExitWithParent {
    private ExitWithParent() {
    }

    public static void main(String[] args) throws Exception {
        Thread watch = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // nothing comes but the end
                }
            } catch (IOException e) {
                // closed
            }
            System.exit(0);
        }, "exit-with-parent");
        watch.setDaemon(true);
        watch.start();
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
