package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Jobs 14 and 15: ThreadOpt.main and the other classes' mains.
 */
class MainsIT {

    private static HostRun main(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 3];
        command[0] = HostRun.JAVA;
        command[1] = "-javaagent:" + HostRun.STUBS_JAR;
        command[2] = "-cp";
        System.arraycopy(arguments, 0, command, 3, arguments.length);
        return new HostRun(new ProcessBuilder(command));
    }

    @Test
    void versionOptionPrintsTheVersions() throws Exception {
        try (HostRun run = new HostRun(new ProcessBuilder(HostRun.JAVA, "-jar", HostRun.AGENT_JAR, "-version"))) {
            assertEquals(0, run.exitStatus(10));
            assertTrue(run.output().contains("[ThreadOpt] Version: " + Version.getVersion() + "\n[ThreadOpt] Version Interface: 0.0\n"
                    + "[ThreadOpt] Version Date: " + Version.getVersion_Date() + "\n[ThreadOpt] Version of ZVM Build: " + Version.getZVM_Version()), run.output());
        }
    }

    @Test
    void optionStringRunsThreadOptInItsOwnProcess() throws Exception {
        try (HostRun run = new HostRun(new ProcessBuilder("taskset", "-c", "0", HostRun.JAVA, "-javaagent:" + HostRun.STUBS_JAR,
                "-jar", HostRun.AGENT_JAR, "v%delaysecs=1%threshsecs=1%r%tibas=600%" + HostRun.TOPOLOGY_OPTIONS))) {
            run.assertAffinity("0-1", 10, "ZingThreadOpt", "Common-Cleaner");
            assertTrue(run.awaitOutput("Process's main thread is running", 5), run.output());
            assertTrue(run.output().contains("Set affinity all: "), run.output());
        }
    }

    @Test
    void versionMainPrintsTheVersions() throws Exception {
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
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.ProcessThreads", "threshsecs=1000%" + HostRun.TOPOLOGY_OPTIONS)) {
            assertEquals(0, run.exitStatus(20));
            Matcher main = Pattern.compile("Thread ID to thread name: \\{.*\\b(\\d+)=main,").matcher(run.output());
            assertTrue(main.find(), run.output());
            assertTrue(run.output().matches("(?s).*Low CPU consuming threads: \\[.*\\b" + main.group(1) + "\\b.*\\]\\R.*High CPU consuming threads: \\[\\]\\R.*"), run.output());
        }
    }

    @Test
    void monitorProcessCPUUseMainPrintsItsLists() throws Exception {
        try (HostRun run = main(HostRun.AGENT_JAR, "com.lanmeno.threadopt.MonitorProcessCPUUse", "montibs=1%mondelaysecs=0")) {
            assertTrue(run.awaitOutput("  Low: [", 5), run.output());
            assertTrue(run.output().contains("  Low: []"), run.output());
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
            assertTrue(run.output().contains(" Process's PID: " + run.pid() + "\n"), run.output());
            assertTrue(run.output().contains("==> /sys/devices/system/cpu/cpu0/topology/thread_siblings <=="), run.output());
        }
    }
}
