/*
 * Starts the sample host under the agent and checks each thread's Cpus_allowed_list in /proc after
 * one affinity pass. Busy threads over the one-second threshold land on CPU thread 1 and sleepers
 * on 0. When no thread reaches the threshold, every thread is set to both CPU threads, 0-1.
 */
package com.lanmeno.threadopt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 3: one affinity pass by CPU-time threshold, checked in /proc.
 */
class AffinityPassIT {

    @Test
    void busyThreadsGoToTheHighSetAndSleepersToTheLowSet() throws Exception {
        // The first pass runs after a 3-second delay, so the wait below allows well beyond that.
        try (HostRun run = HostRun.agent("delaysecs=3%threshsecs=1", 15)) {
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            // The same pass that moved the busy threads sets the sleepers, so by now they need
            // only a short wait.
            run.assertAffinity("0", 2, "Sleeper-1", "Sleeper-2");
        }
    }

    @Test
    void withNoThreadOverTheThresholdAllThreadsGoToAllCPUThreads() throws Exception {
        // The child starts pinned to CPU 0 alone, so seeing 0-1 later proves the pass widened the
        // affinity rather than inheriting it.
        List<String> command = new ArrayList<>(Arrays.asList("taskset", "-c", "0"));
        // A threshold of 1000 seconds keeps every thread under it during the 10-second run.
        command.addAll(HostRun.command("delaysecs=2%threshsecs=1000", 10));
        try (HostRun run = new HostRun(new ProcessBuilder(command))) {
            run.assertAffinity("0-1", 10, "Busy-1", "Sleeper-1");
        }
    }
}
