/*
 * Runs a ConsoleProgressMonitor through a 200-step task while System.out is redirected into a
 * buffer. It then compares every printed line, with its bar, percent, elapsed time and bracketed
 * remaining time, against the expected text, and checks that the monitor reports itself finished.
 */
package org.galletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConsoleProgressMonitorTest {

    @Test
    public void printsTheBarWithElapsedAndRemainingTime() {
        ConsoleProgressMonitor monitor = new ConsoleProgressMonitor();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush sends every println to the buffer at once; the finally block restores the real
        // console even if a monitor call throws.
        System.setOut(new PrintStream(out, true));
        try {
            monitor.start("t", 200);
            // Started 1 h 2 min 5.5 s ago.
            long start = System.currentTimeMillis() - 3725500;
            monitor.update(0, start);
            monitor.update(50, start);
            monitor.update(100, start);
            monitor.update(200, start);
            monitor.finish();
        } finally {
            System.setOut(console);
        }
        // The expected text ends each line with the platform separator, as println writes it after
        // the monitor's own carriage return.
        String n = System.lineSeparator();
        // A line shows the percent of the update before it; the last line always shows 100 %.
        assertEquals("  [" + " ".repeat(41) + "]   0% \r" + n
                + "  [" + " ".repeat(41) + "]   0% 01:02:05 (03:06:16)\r" + n
                + "  [==========>" + " ".repeat(30) + "]  25% 01:02:05 (01:02:05)\r" + n
                + "  [" + "=".repeat(41) + "] 100% 01:02:05 (00:00:00)\n" + n, out.toString());
        assertTrue(monitor.isFinished());
    }
}
