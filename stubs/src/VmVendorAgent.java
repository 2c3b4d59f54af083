/*
 * Stand-in for the VM that ThreadOpt is written for, which can't be had here. Loaded as the first
 * -javaagent, before ThreadOpt, it makes this JVM report that VM's vendor, the text that
 * Utils.getProcessPID matches before it hands out the process id. On that VM it is left out.
 */
public class VmVendorAgent {
    public static void premain(String args) {
        System.setProperty("java.vm.vendor", "Azul Systems, Inc.");
    }
}
