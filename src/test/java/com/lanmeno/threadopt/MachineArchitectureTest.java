/*
 * Feeds MachineArchitecture a cpuinfo file and a sysfs-style cpu directory through its proccpuinfo
 * and sysdevicessystemcpudir options and runs its three analysis steps. The tests then check how
 * CPU threads are split between the low and high sets and grouped into physical cores. One test
 * uses the shipped two-socket topology; the rest write small topologies into a temporary
 * directory.
 */
package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The topology analysis on the stand-in machine and on topologies written here.
 */
class MachineArchitectureTest {

    private static MachineArchitecture analyse(Path cpuinfo, Path cpuDirectory) {
        MachineArchitecture architecture = new MachineArchitecture("proccpuinfo=" + cpuinfo + "%sysdevicessystemcpudir=" + cpuDirectory);
        // The steps run in this order: read the topology, split the CPU threads between the sets,
        // then group sibling threads into cores.
        architecture.getCPUNodeAndCPUThreadConfiguration();
        architecture.partitionCPUThreadsBetweenLowCPUConsumingAndHighCPUConsumingPartitions();
        architecture.identifyCPUThreadsRunningOnSameCore();
        return architecture;
    }

    /** A topology: cpuinfo lines, and per CPU thread its thread_siblings mask. */
    private static MachineArchitecture analyse(Path dir, String cpuinfo, String... siblings) throws IOException {
        Files.write(dir.resolve("cpuinfo"), cpuinfo.getBytes());
        for (int cpu = 0; cpu < siblings.length; cpu++) {
            // Each cpuN gets topology/thread_siblings holding a hex mask of its sibling CPU
            // threads; for example 5 is binary 101, CPU threads 0 and 2.
            Path topology = Files.createDirectories(dir.resolve("cpu/cpu" + cpu + "/topology"));
            Files.write(topology.resolve("thread_siblings"), (siblings[cpu] + "\n").getBytes());
        }
        return analyse(dir.resolve("cpuinfo"), dir.resolve("cpu"));
    }

    /**
     * Splits a CSV list into a sorted set so the order of the list does not matter.
     */
    private static TreeSet<String> sorted(String csv) {
        return new TreeSet<>(Arrays.asList(csv.split(",")));
    }

    @Test
    void standInMachineSplitsItsSockets() {
        MachineArchitecture architecture = analyse(HostRun.TOPOLOGY.resolve("cpuinfo"), HostRun.TOPOLOGY.resolve("cpu"));
        // Socket 0's thread 0 serves the low set and socket 1's thread 1 the high set.
        assertEquals("0", architecture.getCSVListOfCPUThreadsForLowCPUConsumers());
        assertEquals("1", architecture.getCSVListOfCPUThreadsForHighCPUConsumers());
        assertEquals("0,1", architecture.getCSVListOfAllCPUThreads());
        assertEquals(Arrays.asList(1), architecture.getArrayOfCPUCoresForHighCPUConsumers());
        assertTrue(architecture.isCPUThreadInArrayOfAllCPUThreads(1));
        // There is no CPU thread 2 in this topology.
        assertFalse(architecture.isCPUThreadInArrayOfAllCPUThreads(2));
    }

    @Test
    void siblingThreadsFormOnePhysicalCore(@TempDir Path dir) throws IOException {
        // Physical id 0 holds threads 0 and 2 and id 1 holds 1 and 3; masks 5 and a (binary 1010)
        // pair 0 with 2 and 1 with 3. So the high set is socket 1's two threads on one core,
        // identified as 1.
        MachineArchitecture architecture = analyse(dir, "processor\t: 0\nphysical id\t: 0\nprocessor\t: 1\nphysical id\t: 1\n"
                + "processor\t: 2\nphysical id\t: 0\nprocessor\t: 3\nphysical id\t: 1\n", "5", "a", "5", "a");
        assertEquals(sorted("0,2"), sorted(architecture.getCSVListOfCPUThreadsForLowCPUConsumers()));
        assertEquals(sorted("1,3"), sorted(architecture.getCSVListOfCPUThreadsForHighCPUConsumers()));
        assertEquals(Arrays.asList(1), architecture.getArrayOfCPUCoresForHighCPUConsumers());
        List<Integer> core = architecture.physicalCoreToCPUThreadsRunningOnCore(1);
        assertEquals(new TreeSet<>(Arrays.asList(1, 3)), new TreeSet<>(core));
    }

    @Test
    void oneSocketServesBothSets(@TempDir Path dir) throws IOException {
        // With no physical id lines everything is one socket, and both sets get the same list 0,1.
        // Masks 1 and 2 leave each thread alone, giving two cores, 0 and 1.
        MachineArchitecture architecture = analyse(dir, "processor\t: 0\nmodel\t: x\nprocessor\t: 1\nmodel\t: x\n", "1", "2");
        assertEquals(sorted("0,1"), sorted(architecture.getCSVListOfCPUThreadsForLowCPUConsumers()));
        assertEquals(architecture.getCSVListOfCPUThreadsForLowCPUConsumers(), architecture.getCSVListOfCPUThreadsForHighCPUConsumers());
        assertEquals(new TreeSet<>(Arrays.asList(0, 1)), new TreeSet<>(architecture.getArrayOfCPUCoresForHighCPUConsumers()));
    }

    @Test
    void oneSocketHighCoresAreCoresWithTheirThreads(@TempDir Path dir) throws IOException {
        // One socket whose mask 3 (binary 11) makes threads 0 and 1 siblings, so they share core
        // 0.
        MachineArchitecture architecture = analyse(dir, "processor\t: 0\nphysical id\t: 0\nprocessor\t: 1\nphysical id\t: 0\n", "3", "3");
        assertEquals(Arrays.asList(0), architecture.getArrayOfCPUCoresForHighCPUConsumers());
        assertEquals(new TreeSet<>(Arrays.asList(0, 1)), new TreeSet<>(architecture.physicalCoreToCPUThreadsRunningOnCore(0)));
    }
}
