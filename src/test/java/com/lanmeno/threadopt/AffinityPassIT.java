package com.lanmeno.threadopt;

import org.junit.jupiter.api.Test;

/**
 * Job 3: one affinity pass by CPU-time threshold, checked in /proc.
 */
class AffinityPassIT {

    @Test
    void busyThreadsGoToTheHighSetAndSleepersToTheLowSet() throws Exception {
        try (HostRun run = HostRun.agent("delaysecs=3%threshsecs=1", 15)) {
            run.assertAffinity("1", 12, "Busy-1", "Busy-2");
            run.assertAffinity("0", 2, "Sleeper-1", "Sleeper-2");
        }
    }
}
