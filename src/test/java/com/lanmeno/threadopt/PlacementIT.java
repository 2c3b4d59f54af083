/*
 * Integration tests for where threads end up. One parameterized test runs each placement option
 * and checks that busy threads land on CPU 1 and that the matching placement method logs affinity
 * 1. The other test shows that user-given low and high lists replace the sets read from the
 * topology.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

/**
 * Job 4: where high consumers are placed.
 */
class PlacementIT {

    /**
     * Each row pairs an agent option with the method name that the verbose output prints for it.
     */
    @ParameterizedTest
    @CsvSource({"affinitypercputhread, assignAffinityPerCPUThread",
            "affinitypercore, assignAffinityPerPhysicalCore",
            "affinitypercputhreadsonphysicalcore, assignAffinityPerCPUThreadsOnPhysicalCore"})
    void eachHighThreadGoesToItsOwnPartOfTheHighSet(String option, String mode) throws Exception {
        try (HostRun run = HostRun.agent("v%" + option + "%delaysecs=3%threshsecs=1", 15)) {
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            run.assertAffinity("0", 2, "Sleeper-1");
            assertTrue(run.output().matches("(?s).*" + mode + ": affinity for thread: \\d+ is: 1\\R.*"), run.output());
        }
    }

    @Test
    void userListsReplaceTheTopologysSets() throws Exception {
        // low=1 and high=0 swap the sets, so busy threads move to CPU 0 and sleepers to CPU 1.
        try (HostRun run = HostRun.agent("low=1%high=0%delaysecs=3%threshsecs=1", 15)) {
            run.assertAffinity("0", 12, "Busy-1", "Busy-2");
            run.assertAffinity("1", 2, "Sleeper-1", "Sleeper-2");
        }
    }
}
