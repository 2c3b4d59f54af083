package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean;

import java.lang.management.ManagementPermission;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Implementation providing access to monitoring parameters in the <code>MonitorProcessCPUUse</code> class.
 * It also provides a mechanism to set some parameters.
 * 
 * <p>MXBean</p>
 * <ul>
 *   <li>The compliant MXBean interface is: <code>ThreadOptMonitoringMXBean</code></li>
 *   <li>The compliant MXBean class is: <code>ThreadOptMonitoringMXBeanImpl</code></li>
 * </ul>
 * 
 * @see ThreadOptMonitoringMXBean
 * @see MonitorProcessCPUUse
 */
public class ThreadOptMonitoringMXBeanImpl implements ThreadOptMonitoringMXBean {

    static final private String threadOptMonitoringMXBeanVersion = "1.0.0";

    /**
     * Gets the version of the MXBean implementation: <code>ThreadOptMonitoringMXBeanImpl</code>.
     * The version may be different than the interface defined the the Managed Bean Interface class.
     *
     * @return version
     *
     */
    @Override
    public String getVersion() { return ThreadOptMonitoringMXBeanImpl.threadOptMonitoringMXBeanVersion; }

    /**
     * Created when the class loads, so getInstance always returns the same non-null object.
     */
    private static final ThreadOptMonitoringMXBeanImpl INSTANCE =
        new ThreadOptMonitoringMXBeanImpl();
    
    /**
     * <p>Gets the only instance of the MXBean implementation.</p>
     *
     * @return <code>MXBean</code> implementation.
     */
    public static final ThreadOptMonitoringMXBeanImpl getInstance() { return INSTANCE; }

    /* domain and type attributes */
    private static final String THREADOPTMONITORING_MXBEAN_DOMAIN_TYPE = 
        "com.lanmeno.threadopt:type=ThreadOptMonitoring";

    /**
     * Returns object name instance
     */
    public static ObjectName getObjectName() {
        try {
            // The name is built from constants, giving
            // "com.lanmeno.threadopt:type=ThreadOptMonitoring,name=threadOptMonitoring".
            return ObjectName.getInstance(THREADOPTMONITORING_MXBEAN_DOMAIN_TYPE + 
                ",name=threadOptMonitoring");
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * <p>Sets the interval between time between performance snapshots</p>
     * 
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean#setTimeIntervalBetweenPerfSnapshotsSecs(int)
     */
    @Override
    public void setTimeIntervalBetweenPerfSnapshotsSecs(int value) {
        // The "control" permission is checked before anything else, including the monitor lookup.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }

        // The monitor is looked up before the value is checked, so with no monitor running even an
        // invalid value is only reported as a missing instance.
        MonitorProcessCPUUse monitor = MonitorProcessCPUUse.getInstance();
        if (monitor == null) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " setTimeIntervalBetweenPerfSnapshotsSecs(): No running MonitorProcessCPUUse instance found");
            return;
        }
        
        // Unlike the ThreadOpt setters, a value below 1 is raised rather than rejected: 0 or -5
        // both become 1.
        if (value < 1) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " MonitorProcessCPUUse.setTimeIntervalBetweenPerfSnapshotsSecs() is less than one. " 
                + "Value will be set to one.");
            value = 1;
        }
        monitor.setTimeIntervalBetweenPerfSnapshotsSecs(value);
    }

    /**
     * <p>Gets the interval between time between performance snapshots</p>
     * 
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean#getTimeIntervalBetweenPerfSnapshotsSecs()
     * 
     */
    @Override
    public int getTimeIntervalBetweenPerfSnapshotsSecs() {
        MonitorProcessCPUUse monitor = MonitorProcessCPUUse.getInstance();
        if (monitor == null) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " getTimeIntervalBetweenPerfSnapshotsSecs(): No running MonitorProcessCPUUse instance found");
            // -1 means no monitor instance. The setter never stores anything below 1, so -1 cannot
            // be a real interval.
            return -1;
        }

        return monitor.getTimeIntervalBetweenPerfSnapshotsSecs();
    }
    
    /**
     * Sets the number of snapshots to keep.
     * 
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean#setNumberOfHistoricalThreadCPUSnapshotsToSave(int)
     */
    @Override
    public void setNumberOfHistoricalThreadCPUSnapshotsToSave(int value) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }

        MonitorProcessCPUUse monitor = MonitorProcessCPUUse.getInstance();
        if (monitor == null) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " setNumberOfHistoricalThreadCPUSnapshotsToSave(): No running MonitorProcessCPUUse instance found");
            return;
        }
        
        // Two snapshots are needed to compare CPU use between them, so values below 2 are raised:
        // 1 becomes 2.
        if (value < 2) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " setNumberOfHistoricalThreadCPUSnapshotsToSave() is less than two. " 
                + "Value will be set to two because we need two for comparison.");
            value = 2;
        }
        monitor.setNumberOfHistoricalThreadCPUSnapshotsToSave(value);
    }

    /**
     * Gets the number of snapshots to keep.
     * 
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean#getNumberOfHistoricalThreadCPUSnapshotsToSave()
     * 
     */
    @Override
    public int getNumberOfHistoricalThreadCPUSnapshotsToSave() {
        MonitorProcessCPUUse monitor = MonitorProcessCPUUse.getInstance();
        if (monitor == null) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " getNumberOfHistoricalThreadCPUSnapshotsToSave(): No running MonitorProcessCPUUse instance found");
            // -1 means no monitor instance, because the setter never stores anything below 2.
            return -1;
        }

        return monitor.getNumberOfHistoricalThreadCPUSnapshotsToSave();
    }

    /**
     * <p>Sets the percent CPU time use threshold for a thread to be classified as high (versus low) CPU time use.</p>
     * 
     * <p>Accepted values are 0 to 100; other values leave the threshold unchanged.</p>
     * 
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean#setPercentCPUTimeUseThreshold(int)
     * 
     */
    @Override
    public void setPercentCPUTimeUseThreshold(int value) {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }

        MonitorProcessCPUUse monitor = MonitorProcessCPUUse.getInstance();
        if (monitor == null) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " setPercentCPUTimeUseThreshold(): No running MonitorProcessCPUUse instance found");
            return;
        }
        
        // The range is 0 to 100 inclusive. Out-of-range values leave the threshold unchanged
        // instead of being clamped like the other two setters.
        if (value < 0 || value > 100) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " setPercentCPUTimeUseThreshold() is less than zero or greater than 100. " 
                + "Value will be not be changed");
        } else {
            monitor.setLowToHighPercentCPUTimeUseThreshold(value);
        }
    }

    /**
     * <p>Gets the percent CPU time use threshold for a thread to be classified as high (versus low) CPU time use.</p>
     * 
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMonitoringMXBean#getPercentCPUTimeUseThreshold()
     * 
     */
    @Override
    public int getPercentCPUTimeUseThreshold() {
        MonitorProcessCPUUse monitor = MonitorProcessCPUUse.getInstance();
        if (monitor == null) {
            System.err.println("[ThreadOptMonitoringMXBean] " + System.currentTimeMillis() 
                + " getPercentCPUTimeUseThreshold(): No running MonitorProcessCPUUse instance found");
            // -1 means no monitor instance, since accepted thresholds are 0 to 100.
            return -1;
        }

        return monitor.getLowToHighPercentCPUTimeUseThreshold();
    }

}
