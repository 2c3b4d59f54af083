/*
 * Integration tests that start a host JVM with the agent and monitoring options, then check what
 * it prints to the console and what it writes to its monitor log. Two helpers poll every 200 ms
 * for up to 20 s. One searches the growing console output for pairs of compared snapshots. The
 * other searches a directory for the monitor log. The log tests pass -Djava.io.tmpdir so that the
 * log lands in a JUnit temporary directory. The JMX test records the output length before it
 * resizes the history, so later searches only see passes after the change.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: monitoring mode, its log file, and its history resized over JMX.
 */
class MonitoringIT {

    /**
     * Group 1 is the oldest sequence number and group 2 the newest. Without DOTALL the .* cannot
     * cross a line end, so the two lines must be next to each other.
     */
    private static final Pattern SNAPSHOTS = Pattern.compile(
            "Oldest CPU use data \\(sequence:\\s+(\\d+)\\).*\\R.*Most recent CPU use data \\(sequence: (\\d+)\\)");

    /**
     * Sequence numbers of the oldest and newest snapshot of the first pass, printed after the output
     * offset, that meets the test; waits up to 20 s for it.
     */
    static long[] comparedSnapshots(HostRun run, int from, Predicate<long[]> test) throws InterruptedException {
        // The sleep sits in the update clause, so each miss waits 200 ms before the clock is
        // checked again.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            // The output is read again on each poll because it keeps growing. Passes are tried in
            // the order printed, and the first one that meets the test wins.
            for (Matcher m = SNAPSHOTS.matcher(run.output().substring(from)); m.find(); ) {
                long[] pair = {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
                if (test.test(pair)) {
                    return pair;
                }
            }
        }
        // Reached only after the 20 s deadline; the full output is attached to show what the
        // passes printed.
        throw new AssertionError("no pass compared such snapshots:\n" + run.output());
    }

    /** The monitor log in the directory, once it holds the text; waits up to 20 s for it. */
    static String monitorLog(Path directory, String text) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Stream<Path> files = Files.list(directory)) {
                // Casting the method reference to Iterable lets a for-each walk the stream, and
                // try-with-resources closes the directory handle on each poll.
                for (Path file : (Iterable<Path>) files::iterator) {
                    // Every file is read whole, with the platform charset, before its name is
                    // checked.
                    String log = new String(Files.readAllBytes(file));
                    if (file.getFileName().toString().startsWith("zing_threadopt_monitor_") && log.contains(text)) {
                        return log;
                    }
                }
            }
        }
        throw new AssertionError("no monitor log holds " + text + " in " + directory);
    }

    /**
     * Shared monitoring options, joined with %, that later tests extend.
     */
    private static final String MONITORING = "moncpuuse%monsaveperfdata%montibs=1%mondelaysecs=0%montibwttca=10%montibwtn=10";

    @Test
    void monitoringDecidesThePassesAndWritesItsLog(@TempDir Path tmp) throws Exception {
        // The threshold of 20 appears again in the log header checked below.
        try (HostRun run = HostRun.agent(MONITORING + "%monpercentcputimeusethresh=20%delaysecs=2%r%tibas=2", 20, "-Djava.io.tmpdir=" + tmp)) {
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            run.assertAffinity("0", 2, "Sleeper-1");
            String log = monitorLog(tmp, "[ThreadOptPTMTCT: ");
            assertTrue(log.startsWith("[ThreadOpt: Zing Thread Performance Monitoring ]"), log);
            assertTrue(log.contains("[ThreadOpt: MonitoringPercentCPUTimeUseThresholdForLowToHigh [20]: 20 ]"), log);
            assertTrue(log.matches("(?s).*\\[ThreadOptPTCPU: \\d+ \\d+ \\d+ \\d+ \\d+ .*"), log);
            // The NAME record must put Busy-1 two lines after its header line.
            assertTrue(log.matches("(?s).*\\[ThreadOptPTNAME: 1 \\d+ \\d+ \\R.*\\RBusy-1\\R.*"), log);
            // The last number before the closing bracket must be 1, 2 or 3.
            assertTrue(log.matches("(?s).*\\[ThreadOptPTMTCT: \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ \\d+ [1-3] \\].*"), log);
        }
    }

    @Test
    void threadNamesStayOutOfTheLogWhenTurnedOff(@TempDir Path tmp) throws Exception {
        try (HostRun run = HostRun.agent(MONITORING + "%monwritethreadnamestoperfdata=false%delaysecs=2%r%tibas=2", 20, "-Djava.io.tmpdir=" + tmp)) {
            assertFalse(monitorLog(tmp, "[ThreadOptPTMTCT: ").contains("ThreadOptPTNAME"));
        }
    }

    @Test
    void shrinkingTheHistoryOverJmxKeepsTheNewestSnapshotsAndMonitoringGoesOn() throws Exception {
        // With moncpuhistsize=4, a full history compares snapshots 3 sequence numbers apart, for
        // example 5 and 8.
        try (HostRun run = HostRun.agent("moncpuuse%vmon%montibs=1%moncpuhistsize=4%mondelaysecs=0%delaysecs=1%r%tibas=1%threshsecs=1", 40)) {
            long newestOfFullHistory = comparedSnapshots(run, 0, pair -> pair[1] - pair[0] == 3)[1];
            // Offset into the output, so the searches below skip every pass printed before the
            // resize.
            int resizedAt = run.output().length();
            MBeanServerConnection jmx = run.jmx();
            jmx.setAttribute(ThreadOptMonitoringMXBeanImpl.getObjectName(),
                    new Attribute("NumberOfHistoricalThreadCPUSnapshotsToSave", 2));
            // The first pass after the resize whose gap is no longer 3.
            long[] shrunk = comparedSnapshots(run, resizedAt, pair -> pair[1] - pair[0] != 3);
            assertEquals(1, shrunk[1] - shrunk[0], run.output());
            // A history of 2 keeps the newest snapshots. If the full history ended at 8, the
            // oldest one kept must be at least 7.
            assertTrue(shrunk[0] >= newestOfFullHistory - 1, run.output());
            // A later pass with a newer snapshot shows monitoring goes on, still with a gap of 1.
            long[] later = comparedSnapshots(run, run.output().length(), pair -> pair[1] > shrunk[1]);
            assertEquals(1, later[1] - later[0], run.output());
            assertTrue(run.output().substring(resizedAt).contains("HighOrLowAppThreads: Add HIGH: "), run.output());
        }
    }
}
