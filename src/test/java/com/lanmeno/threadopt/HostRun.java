package com.lanmeno.threadopt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import com.sun.tools.attach.VirtualMachine;

/**
 * A child JVM started as the README starts ThreadOpt: the stand-in VM agent first, then the agent,
 * on the sample host and the two-socket stand-in topology. Its output goes to a file.
 */
final class HostRun implements AutoCloseable {

    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final String STUBS_JAR = Paths.get("target/ThreadOpt-stubs.jar").toAbsolutePath().toString();
    static final String AGENT_JAR = Paths.get("target/ThreadOpt.jar").toAbsolutePath().toString();
    static final Path TOPOLOGY = Paths.get("stubs/topology").toAbsolutePath();
    static final String TOPOLOGY_OPTIONS = "proccpuinfo=" + TOPOLOGY.resolve("cpuinfo")
            + "%sysdevicessystemcpudir=" + TOPOLOGY.resolve("cpu");

    final Process process;
    final Path output;
    private JMXConnector connector;

    HostRun(ProcessBuilder builder) throws IOException {
        output = Files.createTempFile("threadopt-run", ".out");
        process = builder.redirectErrorStream(true).redirectOutput(output.toFile()).start();
    }

    /** The command for the sample host, for the given seconds, with ThreadOpt and its options. */
    static List<String> command(String options, int seconds, String... javaOptions) {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA));
        command.addAll(Arrays.asList(javaOptions));
        command.addAll(Arrays.asList("-javaagent:" + STUBS_JAR,
                "-javaagent:" + AGENT_JAR + "=" + options + "%" + TOPOLOGY_OPTIONS,
                "-cp", STUBS_JAR, "SampleHost", String.valueOf(seconds)));
        return command;
    }

    static HostRun agent(String options, int seconds, String... javaOptions) throws IOException {
        return new HostRun(new ProcessBuilder(command(options, seconds, javaOptions)));
    }

    long pid() {
        return process.pid();
    }

    /** Waits for the end and returns the exit status. */
    int exitStatus(int timeoutSeconds) throws InterruptedException {
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("child JVM still running after " + timeoutSeconds + " s:\n" + output());
        }
        return process.exitValue();
    }

    String output() {
        try {
            return new String(Files.readAllBytes(output));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the output holds the text; false after the timeout. */
    boolean awaitOutput(String text, int timeoutSeconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + timeoutSeconds * 1000L; System.currentTimeMillis() < end; ) {
            if (output().contains(text)) {
                return true;
            }
            Thread.sleep(200);
        }
        return output().contains(text);
    }

    /** Cpus_allowed_list of the thread with this name, read from /proc; null when it is gone. */
    String affinity(String threadName) {
        Path tasks = Paths.get("/proc", String.valueOf(pid()), "task");
        try (Stream<Path> list = Files.list(tasks)) {
            for (Path task : (Iterable<Path>) list::iterator) {
                if (new String(Files.readAllBytes(task.resolve("comm"))).trim().equals(threadName)) {
                    for (String line : Files.readAllLines(task.resolve("status"))) {
                        if (line.startsWith("Cpus_allowed_list:")) {
                            return line.substring("Cpus_allowed_list:".length()).trim();
                        }
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** Waits until each named thread's real affinity is cpus, and fails if it never is. */
    void assertAffinity(String cpus, int timeoutSeconds, String... threadNames) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        for (String name : threadNames) {
            while (!cpus.equals(affinity(name)) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(cpus, affinity(name), name + " affinity; output:\n" + output());
        }
    }

    /** A JMX connection to the child, through the Attach API's local management agent. */
    MBeanServerConnection jmx() throws Exception {
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid()));
        try {
            connector = JMXConnectorFactory.connect(new JMXServiceURL(vm.startLocalManagementAgent()));
        } finally {
            vm.detach();
        }
        return connector.getMBeanServerConnection();
    }

    @Override
    public void close() throws IOException {
        if (connector != null) {
            connector.close();
        }
        process.destroyForcibly();
        Files.deleteIfExists(output);
    }
}
