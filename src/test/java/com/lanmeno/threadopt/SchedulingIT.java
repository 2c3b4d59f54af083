/*
 * Integration tests for when the affinity passes run. Helpers read the reported start delay, the
 * timestamp at the start of an output line, and the number of passes. The tests then check the
 * start delay, the iteration limit, endless repeating, skipping the first setting and the disable
 * file.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Job 7: when the passes run.
 */
class SchedulingIT {

    private static final Pattern DELAY = Pattern.compile("Delaying setting application threads' affinities for (\\d+) ms");

    /**
     * Waits up to 10 s for the delay message, then parses its millisecond count.
     */
    private static long delayMillis(HostRun run) throws InterruptedException {
        assertTrue(run.awaitOutput("Delaying setting", 10), run.output());
        Matcher m = DELAY.matcher(run.output());
        assertTrue(m.find(), run.output());
        return Long.parseLong(m.group(1));
    }

    /**
     * Finds the line holding the first occurrence of text and reads the number before its first
     * space as seconds. For example, "12.345 Starting" gives 12345. If the text is on the first
     * line, lastIndexOf returns -1 and the +1 makes it 0.
     */
    private static long millisecondsOfLine(String output, String text) {
        String line = output.substring(output.lastIndexOf('\n', output.indexOf(text)) + 1);
        return Math.round(Double.parseDouble(line.substring(0, line.indexOf(' '))) * 1000);
    }

    private static int passes(String output) {
        // The limit of -1 keeps trailing empty pieces, so two occurrences give 3 pieces and the
        // count is 2.
        return output.split("Starting phase to set application threads' affinities", -1).length - 1;
    }

    @Test
    void delayGivenAsDurationOrDateHoldsTheFirstPass() throws Exception {
        // dhms=0:00:03 is 3000 ms. Before the pass Busy-1 may run on both CPUs; afterwards it runs
        // only on CPU 1.
        try (HostRun run = HostRun.agent("vp%dhms=0:00:03%threshsecs=1", 15)) {
            assertEquals(3000, delayMillis(run));
            run.assertAffinity("0-1", 2, "Busy-1");
            run.assertAffinity("1", 10, "Busy-1");
        }
        // The target date is formatted to whole seconds. Dropping the fraction, plus the JVM's
        // start time, puts the delay above 2000 and at most 4000 ms.
        String inFourSeconds = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss").format(new Date(System.currentTimeMillis() + 4000));
        try (HostRun run = HostRun.agent("vp%dtodate=" + inFourSeconds + "%threshsecs=1", 15)) {
            long delay = delayMillis(run);
            assertTrue(delay > 2000 && delay <= 4000, run.output());
            run.assertAffinity("1", 10, "Busy-1");
        }
    }

    @Test
    void iterationsBoundThePasses() throws Exception {
        // i=2 caps the passes, so exactly two start messages appear.
        try (HostRun run = HostRun.agent("vp%delaysecs=1%i=2%tibas=1", 8)) {
            assertTrue(run.awaitOutput("Maximum number of user-specified iterations (2) reached", 10), run.output());
            assertEquals(2, passes(run.output()), run.output());
        }
    }

    @Test
    void repeatGoesOnEveryInterval() throws Exception {
        // The host lives 8 s and must exit with status 0. With r and a 1 s interval, at least
        // three passes fit in that time.
        try (HostRun run = HostRun.agent("vp%delaysecs=1%r%tibas=1", 8)) {
            assertEquals(0, run.exitStatus(20));
            assertTrue(passes(run.output()) >= 3, run.output());
            assertTrue(run.output().contains("repeating indefinitely") && !run.output().contains("Maximum number"), run.output());
        }
    }

    @Test
    void skipFirstAffinitySettingWaitsOneIntervalMore() throws Exception {
        // Skipping the first setting adds one interval, so the first pass starts at least 1 s of
        // delay plus 3 s of interval later, that is 4000 ms.
        try (HostRun run = HostRun.agent("vp%delaysecs=1%tibas=3%skipfirstaffinitysetting", 8)) {
            assertTrue(run.awaitOutput("Starting phase", 10), run.output());
            String output = run.output();
            assertTrue(millisecondsOfLine(output, "Starting phase") - millisecondsOfLine(output, "Delaying setting") >= 4000, output);
        }
    }

    @Test
    void passesSkipWhileTheDisableFileExists() throws Exception {
        // The disable file has a fixed path, so the finally block removes it even when an
        // assertion fails.
        Path disable = Paths.get("/tmp/threadopt.disable");
        Files.write(disable, new byte[0]);
        try (HostRun run = HostRun.agent("v%delaysecs=2%threshsecs=1%r%tibas=1", 20)) {
            assertTrue(run.awaitOutput("ThreadOpt terminated because file /tmp/threadopt.disable found", 10), run.output());
            // While the file exists no pass changes anything, so Busy-1 keeps both CPUs.
            assertEquals("0-1", run.affinity("Busy-1"));
            Files.delete(disable);
            run.assertAffinity("1", 10, "Busy-1");
        } finally {
            Files.deleteIfExists(disable);
        }
    }
}
