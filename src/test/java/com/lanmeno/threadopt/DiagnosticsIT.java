/*
 * Runs the sample host with the agent's diagnostic options and looks for their text in the child's
 * output. vdt yields a JVM thread dump. details, debug and vc together yield the thread detail
 * table, per-thread state lines and the taskset command that moved Busy-1 to CPU thread 1.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Job 13: diagnostics options.
 */
class DiagnosticsIT {

    @Test
    void vdtPrintsTheThreadDump() throws Exception {
        try (HostRun run = HostRun.agent("vdt%delaysecs=1%threshsecs=1", 3)) {
            assertTrue(run.awaitOutput("Full thread dump", 10), run.output());
        }
    }

    @Test
    void detailsDebugAndVcListThreadsAndCommandsOfThePass() throws Exception {
        try (HostRun run = HostRun.agent("details%debug%vc%delaysecs=3%threshsecs=1", 15)) {
            // Waits for the METHODS text before reading the output once, so the checks below see
            // the finished pass's report.
            assertTrue(run.awaitOutput("METHODS", 12), run.output());
            String output = run.output();
            assertTrue(output.contains("Threads Detail Output") && output.contains(", Busy-1, "), output);
            assertTrue(output.contains("Name: Busy-1 State: RUNNABLE"), output);
            // (?s) lets .* cross line breaks; the pid after -pc is matched as any digits.
            assertTrue(output.matches("(?s).*runACommand CMD: >taskset -pc 1 \\d+<.*new affinity list: 1.*"), output);
        }
    }
}
