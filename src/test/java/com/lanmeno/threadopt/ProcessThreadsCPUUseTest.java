/*
 * Unit test of the log line that a CPU-use snapshot writes.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The ThreadOptPTCPU line of the monitor log.
 */
class ProcessThreadsCPUUseTest {

    @Test
    void logLineHoldsTheFieldsThenThreadIdAndTimePairs() {
        TreeMap<Integer, Integer> use = new TreeMap<>();
        use.put(11, 5);
        use.put(12, 7);
        ProcessThreadsCPUUse snapshot = new ProcessThreadsCPUUse(100, 200, 12, use);
        // The three fields follow the sequence number, then id and time pairs in ascending id
        // order, since the map is a TreeMap.
        assertEquals("[ThreadOptPTCPU: " + snapshot.sequenceNumber() + " 100 200 12 11 5 12 7 ]\n", snapshot.toLogLine());
        ProcessThreadsCPUUse empty = new ProcessThreadsCPUUse(100, 200, 0, new TreeMap<>());
        // An empty map leaves two spaces before the closing bracket.
        assertEquals("[ThreadOptPTCPU: " + empty.sequenceNumber() + " 100 200 0  ]\n", empty.toLogLine());
    }
}
