/*
 * Integration tests for thread names. They cover the regular expressions that force threads into
 * the low or high set, a pass run without names, and the agent loaded through JAVA_TOOL_OPTIONS,
 * which also reaches the jstack JVM that it starts.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 5: thread names and the regular expressions that move threads between the sets.
 */
class ThreadNamesIT {

    @Test
    void regularExpressionsMoveMatchingThreads() throws Exception {
        // The expressions override CPU use: busy Busy-1 goes low and idle Sleeper-1 goes high.
        try (HostRun run = HostRun.agent("delaysecs=3%threshsecs=1%threadregexplow=Busy-1%threadregexphigh=Sleeper-1", 15)) {
            run.assertAffinity("1", 12, "Busy-2", "Sleeper-1");
            run.assertAffinity("0", 2, "Busy-1", "Sleeper-2");
        }
    }

    @Test
    void withoutThreadNamesThePassStillRunsButNamesStayEmpty() throws Exception {
        try (HostRun run = HostRun.agent("v%delaysecs=3%threshsecs=1%usethreadnames=false", 15)) {
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            assertTrue(run.awaitOutput("Finished with tasksetting", 5), run.output());
            assertFalse(run.output().contains("Name: Busy-1"), run.output());
        }
    }

    @Test
    void agentInJavaToolOptionsStaysIdleInJstacksJvm() throws Exception {
        // The host is built directly here because the agents come from JAVA_TOOL_OPTIONS, which
        // every JVM started with this environment reads. The stubs jar comes first, so its agent
        // runs before ThreadOpt.
        ProcessBuilder builder = new ProcessBuilder(HostRun.JAVA, "-cp", HostRun.STUBS_JAR, "SampleHost", "15");
        builder.environment().put("JAVA_TOOL_OPTIONS", "-javaagent:" + HostRun.STUBS_JAR + " -javaagent:" + HostRun.AGENT_JAR
                + "=vtn%delaysecs=3%threshsecs=100%threadregexphigh=Busy.*%" + HostRun.TOPOLOGY_OPTIONS);
        try (HostRun run = new HostRun(builder)) {
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            assertTrue(run.output().matches("(?s).*getJavaProcessThreadNames \\d+ .*"
                    + "Value of com.lanmeno.threadopt.runningJstackAsSubprocess: true.*"), run.output());
        }
    }
}
