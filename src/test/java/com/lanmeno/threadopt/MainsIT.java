package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 14 and 15: ThreadOpt.main and the other classes' mains.
 */
class MainsIT {

    private static HostRun main(String... arguments) throws Exception {
        // Three places for the fixed entries before the caller's arguments.
        String[] command = new String[arguments.length + 3];
        command[0] = HostRun.JAVA;
        command[1] = "-javaagent:" + HostRun.STUBS_JAR;
        command[2] = "-cp";
        System.arraycopy(arguments, 0, command, 3, arguments.length);
        return new HostRun(new ProcessBuilder(command));
    }

    /**
     * A main with its temporary files in dir and, first on its PATH, a ps that lists thread 101 with
     * a day and more of CPU time (ps's DD-HH:MM:SS) and thread 102 with 5 seconds.
     */
    private static HostRun mainWithDaysOfCPUTime(Path dir, String... arguments) throws Exception {
        Path ps = dir.resolve("ps");
        // The fake ps prints a header and two rows. LWP 101 has 1-02:03:04, which is 86400 + 7200
        // + 180 + 4 = 93784 s, and LWP 102 has 5 s.
        Files.write(ps, ("#!/bin/sh\necho '  PID   LWP PSR TTY          TIME CMD'\n"
                + "echo ' 1234   101   0 ?      1-02:03:04 java'\necho ' 1234   102   1 ?        00:00:05 java'\n").getBytes());
        // Without the execute bit the script could not be run by name.
        ps.toFile().setExecutable(true);
        // java.io.tmpdir points at dir, so the main's temporary files land where the test reads
        // them.
        List<String> command = new ArrayList<>(Arrays.asList(HostRun.JAVA, "-javaagent:" + HostRun.STUBS_JAR, "-Djava.io.tmpdir=" + dir, "-cp"));
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        // dir comes first on the PATH, so the fake ps is found before the system one.
        builder.environment().put("PATH", dir + ":" + System.getenv("PATH"));
        return new HostRun(builder);
    }

    @Test
    void versionOptionPrintsTheVersions() throws Exception {
        // Running the jar with -version should print the version lines and exit with status 0.
        try (HostRun run = new HostRun(new ProcessBuilder(HostRun.JAVA, "-jar", HostRun.AGENT_JAR, "-version"))) {
            assertEquals(0, run.exitStatus(10));
            assertTrue(run.output().contains("[ThreadOpt] Version: " + Version.getVersion() + "\n[ThreadOpt] Version Interface: 0.0\n"
                    + "[ThreadOpt] Version Date: " + Version.getVersion_Date() + "\n[ThreadOpt] Version of ZVM Build: " + Version.getZVM_Version()), run.output());
        }
    }

    @Test
    void optionStringRunsThreadOptInItsOwnProcess() throws Exception {
        // The child is pinned to CPU 0, and the option string given to the jar runs ThreadOpt in
        // its own process. With a 1-second threshold, the pass is expected to set this process's
        // threads to 0-1, widening the pin.
        try (HostRun run = new HostRun(new ProcessBuilder("taskset", "-c", "0", HostRun.JAVA, "-javaagent:" + HostRun.STUBS_JAR,
                "-jar", HostRun.AGENT_JAR, "v%delaysecs=1%threshsecs=1%r%tibas=600%" + HostRun.TOPOLOGY_OPTIONS))) {
            run.assertAffinity("0-1", 10, "ZingThreadOpt", "Common-Cleaner");
            assertTrue(run.awaitOutput("Process's main thread is running", 5), run.output());
            assertTrue(run.output().contains("Set affinity all: "), run.output());
        }
    }

    @Test
    void versionMainPrintsTheVersions() throws Exception {
        // With the agent jar as classpath, Version's main prints its version as the first line.
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.Version")) {
            assertEquals(0, run.exitStatus(10));
            assertTrue(run.output().startsWith("com.lanmeno.threadopt Version: " + Version.getVersion() + "\n"), run.output());
        }
    }

    @Test
    void machineArchitectureMainReportsTheTopology() throws Exception {
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.MachineArchitecture", "v%" + HostRun.TOPOLOGY_OPTIONS)) {
            assertEquals(0, run.exitStatus(10));
            assertTrue(run.output().contains("Initialization: Affinity CPU thread set for low CPU consuming threads: 0\n"), run.output());
            assertTrue(run.output().contains("Initialization: Affinity CPU thread set for high CPU consuming threads: 1\n"), run.output());
        }
    }

    @Test
    void processThreadsMainListsItsOwnThreads() throws Exception {
        // At a 1000-second threshold every thread, main included, is low and the high list is
        // empty.
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.ProcessThreads", "threshsecs=1000%" + HostRun.TOPOLOGY_OPTIONS)) {
            assertEquals(0, run.exitStatus(20));
            // Captures the main thread's id from the printed id-to-name map.
            Matcher main = Pattern.compile("Thread ID to thread name: \\{.*\\b(\\d+)=main,").matcher(run.output());
            assertTrue(main.find(), run.output());
            // \R matches any line break, and \b keeps the main thread's id from matching inside a
            // longer number.
            assertTrue(run.output().matches("(?s).*Low CPU consuming threads: \\[.*\\b" + main.group(1) + "\\b.*\\]\\R.*High CPU consuming threads: \\[\\]\\R.*"), run.output());
        }
    }

    @Test
    void processThreadsMainCountsDaysOfCPUTime(@TempDir Path dir) throws Exception {
        try (HostRun run = mainWithDaysOfCPUTime(dir, HostRun.AGENT_JAR, "com.lanmeno.threadopt.ProcessThreads", "threshsecs=1000%" + HostRun.TOPOLOGY_OPTIONS)) {
            assertEquals(0, run.exitStatus(20));
            // Against 1000 seconds, thread 101 with 93784 s is high and 102 with 5 s is low.
            assertTrue(run.output().contains("Low CPU consuming threads: [102]\n[ProcessThreads] High CPU consuming threads: [101]\n"), run.output());
        }
    }

    @Test
    void monitorProcessCPUUseMainLogsDaysOfCPUTimeAndKeepsMonitoringWithoutThreadOpt(@TempDir Path dir) throws Exception {
        try (HostRun run = mainWithDaysOfCPUTime(dir, HostRun.AGENT_JAR, "com.lanmeno.threadopt.MonitorProcessCPUUse",
                "monsaveperfdata%montibs=1%mondelaysecs=0%montibwttca=10")) {
            // The log is taken up to the record numbered 13, which shows monitoring kept going
            // without ThreadOpt.
            String log = MonitoringIT.monitorLog(dir, "[ThreadOptPTCPU: 13 ");
            // Record 1 gives the total 93789 = 93784 + 5, then each thread id followed by its CPU
            // seconds.
            assertTrue(log.matches("(?s).*\\[ThreadOptPTCPU: 1 \\d+ \\d+ 93789 101 93784 102 5 \\].*"), log);
        }
    }

    @Test
    void monitorProcessCPUUseMainPrintsItsLists() throws Exception {
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.MonitorProcessCPUUse", "montibs=1%mondelaysecs=0")) {
            // The first report comes before any snapshot, so its Low list is empty.
            assertTrue(run.awaitOutput("  Low: [", 5), run.output());
            assertTrue(run.output().contains("  Low: []"), run.output());
            // Polls up to 120 × 200 ms = 24 s for a later report whose Low list holds thread ids.
            for (int i = 0; i < 120 && !run.output().matches("(?s).*  Low: \\[\\d+.*  High: \\[.*"); i++) {
                Thread.sleep(200);
            }
            assertTrue(run.output().matches("(?s).*  Low: \\[\\d+(, \\d+)*\\]\\R.*  High: \\[.*"), run.output());
        }
    }

    @Test
    void utilsMainPrintsThePidAndTheCoreSiblings() throws Exception {
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.Utils")) {
            assertEquals(0, run.exitStatus(10));
            // The pid printed must be the child's own.
            assertTrue(run.output().contains(" Process's PID: " + run.pid() + "\n"), run.output());
            // A header naming cpu0's thread_siblings file shows the core siblings were printed.
            assertTrue(run.output().contains("==> /sys/devices/system/cpu/cpu0/topology/thread_siblings <=="), run.output());
        }
    }
}
