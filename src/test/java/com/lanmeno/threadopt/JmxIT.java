/*
 * Starts the sample host under the agent, attaches over JMX and drives three beans through
 * proxies. The ThreadOpt bean reports and changes the affinity passes, the time bean converts
 * times counted from JVM start, and the monitoring bean tunes the CPU-use snapshots. Each setter's
 * effect is checked by reading its getter back or by watching /proc affinities or the child's
 * output; a rejected value leaves the earlier one in place. The first test waits for a known
 * affinity before connecting, and the other two poll until the beans are registered.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.management.JMX;
import javax.management.MBeanServerConnection;

import org.junit.jupiter.api.Test;

import com.lanmeno.threadopt.mxbeans.CPUThreadSet;
import com.lanmeno.threadopt.mxbeans.ProcessThreadAffinityStatisticsMBean;
import com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean;
import com.lanmeno.threadopt.mxbeans.ThreadOptMXBean;
import com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean;
import com.lanmeno.threadopt.mxbeans.TimeMXBean;

/**
 * Jobs 10, 11 and 12: a JMX client reads and steers a running agent.
 */
class JmxIT {

    /**
     * Picks the affinity statistics entry of the named thread, failing the test when no entry has
     * that name.
     */
    private static ProcessThreadAffinityStatisticsMBean statistics(ThreadOptMXBean bean, String threadName) {
        return bean.getAffinityStatisticsForAllThreadsList().stream()
                .filter(s -> s.getThreadName().equals(threadName)).findFirst().orElseThrow(AssertionError::new);
    }

    @Test
    void threadOptBeanReadsAndSteersThePasses() throws Exception {
        // With a 600-second interval, no pass after the first one falls within the 60-second run,
        // so every later change here comes from doThreadAffinitySettingsNow.
        try (HostRun run = HostRun.agent("delaysecs=3%threshsecs=1%r%tibas=600", 60)) {
            // Waiting for the first pass before connecting makes the counts below non-zero.
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            ThreadOptMXBean bean = JMX.newMXBeanProxy(run.jmx(), ThreadOptMXBeanImpl.getObjectName(), ThreadOptMXBean.class);
            assertEquals("1.0.0", bean.getVersion());
            assertEquals(1, bean.getLowToHighCPUTimeUseThresholdSecs());
            assertEquals(600, bean.getTimeIntervalBetweenAffinitySettingsSecs());
            // At least two, not exactly two, threads are on each set: Busy-1 and Busy-2 high,
            // Sleeper-1 and Sleeper-2 low.
            assertTrue(bean.getThreadsRunningOnCPUThreadsForHighCPUTimeConsumers() >= 2 && bean.getThreadsRunningOnCPUThreadsForLowCPUTimeConsumers() >= 2);
            assertEquals(0, bean.getThreadsRunningOnAllCPUThreads());
            ThreadIDCPUTimeNameMBean busy = bean.getCPUTimeUseForAllThreadsList().stream()
                    .filter(t -> t.getThreadName().equals("Busy-1")).findFirst().orElseThrow(AssertionError::new);
            Map<Integer, Integer> cpuTimes = bean.getCPUTimeUseForAllThreads();
            // The map is read after the list, so Busy-1's CPU seconds there can only be equal or
            // larger.
            assertTrue(busy.getThreadCPUTimeUse() >= 1 && cpuTimes.get(busy.getThreadID()) >= busy.getThreadCPUTimeUse());
            assertEquals(CPUThreadSet.HIGH_CPU_TIME_CONSUMER_CPU_THREADS, statistics(bean, "Busy-1").getCurrentCPUThreadSet());

            // Zero is rejected for both values, which stay at 1 and 600 as the next two lines
            // check.
            bean.setLowToHighCPUTimeUseThresholdSecs(0);
            bean.setTimeIntervalBetweenAffinitySettingsSecs(0);
            assertEquals(1, bean.getLowToHighCPUTimeUseThresholdSecs());
            assertEquals(600, bean.getTimeIntervalBetweenAffinitySettingsSecs());
            // At a 100000-second threshold no thread counts as high, so the forced pass moves
            // every thread to 0-1.
            bean.setLowToHighCPUTimeUseThresholdSecs(100000);
            bean.setTimeIntervalBetweenAffinitySettingsSecs(300);
            assertEquals(300, bean.getTimeIntervalBetweenAffinitySettingsSecs());
            bean.doThreadAffinitySettingsNow();
            run.assertAffinity("0-1", 10, "Busy-1", "Sleeper-1");
            // The bean's counts can trail what /proc already shows, so they are polled for up to
            // 50 × 200 ms = 10 s.
            for (int i = 0; i < 50 && bean.getThreadsRunningOnAllCPUThreads() == 0; i++) {
                Thread.sleep(200);
            }
            assertEquals(0, bean.getThreadsRunningOnCPUThreadsForHighCPUTimeConsumers());
            assertTrue(bean.getThreadsRunningOnAllCPUThreads() >= 4);
            ProcessThreadAffinityStatisticsMBean busyStatistics = statistics(bean, "Busy-1");
            assertEquals(CPUThreadSet.ALL_CPU_THREADS, busyStatistics.getCurrentCPUThreadSet());
            // Busy-1's history now holds one pass on the high set and one on all CPU threads, two
            // in total.
            assertTrue(busyStatistics.getOnHighCPUTimeConsumerSet() == 1 && busyStatistics.getOnAllCPUThreads() == 1 && busyStatistics.getTotal() == 2);

            // Back at a 1-second threshold, the name patterns override CPU time: busy Busy-2 is
            // forced low and idle Sleeper-1 is forced high.
            bean.setLowToHighCPUTimeUseThresholdSecs(1);
            bean.setRegExpThreadNameMatchForcesToLowCPUTime("Busy-2");
            bean.setRegExpThreadNameMatchForcesToHighCPUTime("Sleeper-1");
            assertEquals("Sleeper-1", bean.getRegExpThreadNameMatchForcesToHighCPUTime());
            bean.doThreadAffinitySettingsNow();
            run.assertAffinity("1", 10, "Busy-1", "Sleeper-1");
            run.assertAffinity("0", 2, "Busy-2", "Sleeper-2");

            assertFalse(bean.isAffinitySetToAllCPUThreadsForEveryApplicationThread());
            // Setting the flag alone moves all four threads to 0-1, with no explicit pass call.
            bean.setAffinitySetToAllCPUThreadsForEveryApplicationThread(true);
            assertTrue(bean.isAffinitySetToAllCPUThreadsForEveryApplicationThread());
            run.assertAffinity("0-1", 10, "Busy-1", "Busy-2", "Sleeper-1", "Sleeper-2");
        }
    }

    @Test
    void timeBeanConvertsElapsedTimeAndFormatsDates() throws Exception {
        // With a 600-second delay no affinity pass runs during the test; only the time bean is
        // used.
        try (HostRun run = HostRun.agent("delaysecs=600", 60)) {
            MBeanServerConnection jmx = waitForTheBeans(run);
            TimeMXBean time = JMX.newMXBeanProxy(jmx, TimeMXBeanImpl.getObjectName(), TimeMXBean.class);
            long start = time.getUnixTimeOfJVMStartMillis();
            // The agent's JVM start time must match the start time the OS reports for the child
            // within 2 seconds.
            assertTrue(Math.abs(start - run.process.info().startInstant().get().toEpochMilli()) < 2000);
            long elapsed = time.getElapsedTimeSinceJVMStartMillis();
            assertTrue(elapsed > 0 && elapsed < System.currentTimeMillis() - start + 1000);
            // 2.5 s after start, formatted with milliseconds as yyyyMMdd_HHmmss_SSS.
            assertEquals(new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date(start + 2500)),
                    time.convertElapsedTimeSinceJVMStartSecToYearMonthDayPlusTimeString(2.5));
            // An elapsed time of -1 yields the start time itself, in the default format.
            assertEquals(new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzz yyyy").format(new Date(start)),
                    time.convertElapsedTimeSinceJVMStartSecToDateTimeString(-1));
            // yy is refused with false; yyyy-MM-dd is accepted and then used for the start time.
            assertFalse(time.setFormatForDateTimeString("yy"));
            assertTrue(time.setFormatForDateTimeString("yyyy-MM-dd"));
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(start)), time.getUnixTimeOfJVMStartAsDateTimeString());
            assertTrue(time.setFormatForDateTimeStringToDefaultValue());
            assertEquals(new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzz yyyy").format(new Date(start)), time.getUnixTimeOfJVMStartAsDateTimeString());
        }
    }

    @Test
    void monitoringBeanSteersTheSnapshots() throws Exception {
        // Snapshots are taken every second from the start, and passes repeat every second.
        try (HostRun run = HostRun.agent("moncpuuse%vmon%montibs=1%mondelaysecs=0%delaysecs=1%r%tibas=1", 60)) {
            ThreadOptMonitoringMXBean bean = JMX.newMXBeanProxy(waitForTheBeans(run), ThreadOptMonitoringMXBeanImpl.getObjectName(), ThreadOptMonitoringMXBean.class);
            assertEquals("1.0.0", bean.getVersion());
            assertEquals(1, bean.getTimeIntervalBetweenPerfSnapshotsSecs());
            // Six snapshots of history are kept unless changed.
            assertEquals(6, bean.getNumberOfHistoricalThreadCPUSnapshotsToSave());
            // Zero is rejected, so the interval stays 1 until set to 2.
            bean.setTimeIntervalBetweenPerfSnapshotsSecs(0);
            assertEquals(1, bean.getTimeIntervalBetweenPerfSnapshotsSecs());
            bean.setTimeIntervalBetweenPerfSnapshotsSecs(2);
            assertEquals(2, bean.getTimeIntervalBetweenPerfSnapshotsSecs());
            // 101 and 0 are both rejected, leaving the default of 20 percent.
            bean.setPercentCPUTimeUseThreshold(101);
            bean.setPercentCPUTimeUseThreshold(0);
            assertEquals(20, bean.getPercentCPUTimeUseThreshold());
            bean.setPercentCPUTimeUseThreshold(50);
            assertEquals(50, bean.getPercentCPUTimeUseThreshold());
            // The agent logs the new threshold, which shows the setter reached the running
            // monitor.
            assertTrue(run.awaitOutput("Low to high percent CPU time use threshold: 50", 10), run.output());
            // A history of 1 is raised to 2, the smallest accepted.
            bean.setNumberOfHistoricalThreadCPUSnapshotsToSave(1);
            assertEquals(2, bean.getNumberOfHistoricalThreadCPUSnapshotsToSave());
            bean.setNumberOfHistoricalThreadCPUSnapshotsToSave(8);
            assertEquals(8, bean.getNumberOfHistoricalThreadCPUSnapshotsToSave());
            bean.setTimeIntervalBetweenPerfSnapshotsSecs(1);
            // Only output written after this point is examined; each comparison's snapshot numbers
            // must differ by 7, the span of an eight-snapshot history.
            MonitoringIT.comparedSnapshots(run, run.output().length(), pair -> pair[1] - pair[0] == 7);
        }
    }

    /** A connection once the agent has registered its beans. */
    private static MBeanServerConnection waitForTheBeans(HostRun run) throws Exception {
        // Up to 50 tries, 200 ms apart, about 10 seconds in all.
        for (int i = 0; i < 50; i++) {
            try {
                // Each try attaches anew; attaching fails until the child's JVM is ready, and that
                // failure only leads to another try.
                MBeanServerConnection jmx = run.jmx();
                // Registration of the time bean serves as the sign that the agent's beans are up.
                if (jmx.isRegistered(TimeMXBeanImpl.getObjectName())) {
                    return jmx;
                }
            } catch (Exception e) {
                // not attachable yet
            }
            Thread.sleep(200);
        }
        // The child's output becomes the failure message.
        throw new AssertionError(run.output());
    }
}
