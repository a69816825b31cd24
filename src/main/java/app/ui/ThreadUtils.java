/*
 * Turns a snapshot of every live thread's stack into one text dump ordered by thread id. Also
 * wraps Thread.sleep so callers need no checked-exception handling.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ThreadUtils {

    public static String dumpAllThreads() {
        final StringBuilder logBuilder = new StringBuilder();
        List<Map.Entry<Thread, StackTraceElement[]>> threads = new ArrayList<>(Thread.getAllStackTraces().entrySet());

        // Thread.getAllStackTraces returns a map with no defined order, so entries are sorted by
        // ascending id to give a stable dump.
        Collections.sort(threads, (lhs, rhs) -> compareById(lhs, rhs));

        for (Map.Entry<Thread, StackTraceElement[]> entry : threads) {
            Thread thread = entry.getKey();
            StackTraceElement[] stackTrace = entry.getValue();
            // Each thread becomes a header such as <1> "main" RUNNABLE, followed by one indented
            // "at" line per frame and then a blank line.
            logBuilder.append("<").append(Long.toString(thread.getId())).append("> \"");
            logBuilder.append(thread.getName()).append("\" ").append(thread.getState().name());
            for (StackTraceElement s : stackTrace) {
                logBuilder.append("\n        at ").append(s);
            }
            logBuilder.append("\n");
            logBuilder.append("\n");
        }
        return logBuilder.toString();
    }

    private static int compareById(Map.Entry<Thread, StackTraceElement[]> lhs, Map.Entry<Thread, StackTraceElement[]> rhs) {
        final long id1 = lhs.getKey().getId();
        final long id2 = rhs.getKey().getId();
        // An explicit three-way comparison, since casting the difference of two longs to int could
        // flip its sign.
        return id1<id2 ? -1: id1==id2? 0 : 1 ;
    }

    /**
     * Same as {@link Thread#sleep(long)} but rethrows the InterruptedException as a RuntimeException.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

}
