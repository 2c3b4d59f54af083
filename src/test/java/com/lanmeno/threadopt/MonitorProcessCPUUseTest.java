/*
 * Feeds hand-made CPU-time snapshots to a MonitorProcessCPUUse and checks how it splits thread ids
 * into low and high lists. The threshold in seconds is a percent of the time between the oldest
 * and newest snapshot kept. A thread is high when its CPU time grew by at least the threshold over
 * that span. With a single snapshot the span starts at JVM start.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Low and high lists built from monitoring snapshots.
 */
class MonitorProcessCPUUseTest {

    private final MonitorProcessCPUUse monitor = new MonitorProcessCPUUse("");
    private final List<Integer> low = new ArrayList<>();
    private final List<Integer> high = new ArrayList<>();

    @AfterEach
    void unregisterTheMonitoringBean() throws Exception {
        // The monitor registers the monitoring bean in the platform MBean server; removing it lets
        // the next test's new monitor register again.
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(ThreadOptMonitoringMXBeanImpl.getObjectName());
    }

    /** A snapshot taken elapsedMillis after the JVM start, with thread id and CPU seconds pairs. */
    private static ProcessThreadsCPUUse snapshot(long elapsedMillis, int... idAndSeconds) {
        TreeMap<Integer, Integer> use = new TreeMap<>();
        // Reads id and seconds in pairs, so an odd-length argument list runs past its end.
        for (int i = 0; i < idAndSeconds.length; i += 2) {
            use.put(idAndSeconds[i], idAndSeconds[i + 1]);
        }
        return new ProcessThreadsCPUUse(elapsedMillis, 0, 0, use);
    }

    @Test
    void growthBetweenOldestAndNewestSnapshotAgainstThePercentOfTheInterval() {
        // The span is 70 - 10 = 60 s and 20 percent of it is 12 s. Thread 1 grew 12 and is high,
        // thread 2 grew 11 and thread 3 grew 0, both low. Thread 4 first appears at 13 and is
        // high.
        monitor.addAMeasurement(snapshot(10000, 1, 0, 2, 0, 3, 5));
        monitor.addAMeasurement(snapshot(40000, 1, 6, 2, 6, 3, 5));
        monitor.addAMeasurement(snapshot(70000, 1, 12, 2, 11, 3, 5, 4, 13));
        monitor.constructListsOfLowCPUAndHighCPUConsumingAppThreads(low, high);
        assertEquals(12, monitor.getMostRecentlyCalculatedThresholdForLowToHighSecs());
        assertEquals(Arrays.asList(1, 4), high);
        assertEquals(Arrays.asList(2, 3), low);

        // Zero is rejected; 10 percent of 60 s is 6 s, which puts thread 2's growth of 11 in the
        // high list too.
        monitor.setLowToHighPercentCPUTimeUseThreshold(0);
        monitor.setLowToHighPercentCPUTimeUseThreshold(10);
        // Cleared so the check sees only the second call's ids.
        high.clear();
        low.clear();
        monitor.constructListsOfLowCPUAndHighCPUConsumingAppThreads(low, high);
        assertEquals(6, monitor.getMostRecentlyCalculatedThresholdForLowToHighSecs());
        assertEquals(Arrays.asList(1, 2, 4), high);
    }

    @Test
    void oneSnapshotIsMeasuredFromTheJvmStart() {
        // No snapshots yet gives two empty lists.
        monitor.constructListsOfLowCPUAndHighCPUConsumingAppThreads(low, high);
        assertEquals(Arrays.asList(), low);
        assertEquals(Arrays.asList(), high);
        // The span is 10 s from JVM start, so the threshold is 2 s: thread 1's 2 s is high and
        // thread 2's 1 s is low.
        monitor.addAMeasurement(snapshot(10000, 1, 2, 2, 1));
        monitor.constructListsOfLowCPUAndHighCPUConsumingAppThreads(low, high);
        assertEquals(Arrays.asList(1), high);
        assertEquals(Arrays.asList(2), low);
    }

    @Test
    void aFullHistoryDropsItsOldestSnapshot() {
        for (int i = 0; i <= 6; i++) {
            // Seven snapshots at 10 to 70 s; only six are kept, so the 10 s one drops out.
            monitor.addAMeasurement(snapshot((i + 1) * 10000, 1, 2 * i));
        }
        assertEquals(6, monitor.historicalThreadCPUDataNumberOfDataElements());
        monitor.constructListsOfLowCPUAndHighCPUConsumingAppThreads(low, high);
        // The span is 70 - 20 = 50 s and 20 percent of it is 10.
        assertEquals(10, monitor.getMostRecentlyCalculatedThresholdForLowToHighSecs());
    }
}
