package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;

import org.junit.jupiter.api.Test;

/**
 * Job 6: monitoring mode; and the monitoring history resized over JMX.
 */
class MonitoringIT {

    private static final Pattern SNAPSHOTS = Pattern.compile(
            "Oldest CPU use data \\(sequence:\\s+(\\d+)\\).*\\R.*Most recent CPU use data \\(sequence: (\\d+)\\)");

    /**
     * Sequence numbers of the oldest and newest snapshot of the first pass, printed after the output
     * offset, that meets the test; waits up to 20 s for it.
     */
    private static long[] comparedSnapshots(HostRun run, int from, Predicate<long[]> test) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Matcher m = SNAPSHOTS.matcher(run.output().substring(from)); m.find(); ) {
                long[] pair = {Long.parseLong(m.group(1)), Long.parseLong(m.group(2))};
                if (test.test(pair)) {
                    return pair;
                }
            }
        }
        throw new AssertionError("no pass compared such snapshots:\n" + run.output());
    }

    @Test
    void shrinkingTheHistoryOverJmxKeepsTheNewestSnapshotsAndMonitoringGoesOn() throws Exception {
        try (HostRun run = HostRun.agent("moncpuuse%vmon%montibs=1%moncpuhistsize=4%mondelaysecs=0%delaysecs=1%r%tibas=1%threshsecs=1", 40)) {
            long newestOfFullHistory = comparedSnapshots(run, 0, pair -> pair[1] - pair[0] == 3)[1];
            int resizedAt = run.output().length();
            MBeanServerConnection jmx = run.jmx();
            jmx.setAttribute(ThreadOptMonitoringMXBeanImpl.getObjectName(),
                    new Attribute("NumberOfHistoricalThreadCPUSnapshotsToSave", 2));
            long[] shrunk = comparedSnapshots(run, resizedAt, pair -> pair[1] - pair[0] != 3);
            assertEquals(1, shrunk[1] - shrunk[0], run.output());
            assertTrue(shrunk[0] >= newestOfFullHistory - 1, run.output());
            long[] later = comparedSnapshots(run, run.output().length(), pair -> pair[1] > shrunk[1]);
            assertEquals(1, later[1] - later[0], run.output());
            assertTrue(run.output().substring(resizedAt).contains("HighOrLowAppThreads: Add HIGH: "), run.output());
        }
    }
}
