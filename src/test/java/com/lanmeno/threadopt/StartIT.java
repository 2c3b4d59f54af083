/*
 * Integration tests for the agent's start on a two-CPU topology. They check the topology and
 * option listing, the reporting of bad options with exit status 1, and the testinitialization
 * option that returns right after initializing.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Jobs 2, 8 and 9: the agent's start, its hardware analysis and its option checks.
 */
class StartIT {

    @Test
    void startReadsTheTopologyAndListsTheOptions() throws Exception {
        // delaysecs=30 is longer than the host's 2 s life, so the run exits with status 0 before
        // any pass.
        try (HostRun run = HostRun.agent("verbose=true%voc%vcpu%vtm%delaysecs=30", 2)) {
            assertEquals(0, run.exitStatus(20));
            String output = run.output();
            assertTrue(output.contains("CPU thread to CPU node: {0=0, 1=1}"), output);
            assertTrue(output.contains("low_CPU: 0\n") && output.contains("high_CPU: 1\n") && output.contains("all_CPU: 0,1\n"), output);
            assertTrue(output.contains("Shared core mask to CPU threads: 2 [1]"), output);
            assertTrue(output.contains("Process line: 2 >2<"), output);
            assertTrue(output.contains("Initialization: Affinity CPU physical core set for high CPU consuming threads: [1]"), output);
            assertTrue(output.contains("Option to ThreadOpt (TO): 0 = verbose=true"), output);
            assertTrue(output.contains("Initialize and exit [false] (testinitialization): false"), output);
            // The bracketed value is the default and the value after the colon is the one given.
            assertTrue(output.contains("Delay start time [12.0] seconds (delaysecs=<float>): 30.0"), output);
        }
    }

    @Test
    void unknownOptionsAndBadValuesAreListedAndTheJvmExits() throws Exception {
        // bogus is unknown, i=0 is invalid and low lacks high. threshsecs=1 is valid and must not
        // be listed.
        try (HostRun run = HostRun.agent("bogus%i=0%low=0%threshsecs=1", 10)) {
            assertEquals(1, run.exitStatus(20));
            String output = run.output();
            assertTrue(output.contains("ThreadOpt: ERROR: Unrecognized option: bogus"), output);
            assertTrue(output.contains("processing option: i=0 Reason: Invalid value for i"), output);
            assertTrue(output.contains("processing option: low= and high= Reason: If one option is specified then both"), output);
            assertFalse(output.contains("Unrecognized option: threshsecs=1"), output);
        }
    }

    @Test
    void testInitializationExitsAfterInitializing() throws Exception {
        try (HostRun run = HostRun.agent("testinitialization", 10)) {
            assertEquals(0, run.exitStatus(8));
            assertTrue(run.output().contains("Initialization complete. Returning to caller because testInitialization option is true."), run.output());
        }
    }
}
