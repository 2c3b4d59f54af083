/*
 * Exposes ThreadOpt's tuning values and per-thread CPU data as one MXBean, registered under the
 * name built by getObjectName. Each method looks up ThreadOpt.getInstance() at call time, so this
 * bean can be created before any ThreadOpt runs. Most methods that find no instance print a line
 * to stderr: setters then do nothing, and getters return -1, "" or false. Methods that change
 * state first check ManagementPermission("control") when a SecurityManager is installed, while
 * plain getters do not check it. The three getters returning maps or lists call the instance
 * without that lookup check.
 */
package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.ProcessThreadAffinityStatisticsMBean;
import com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean;
import com.lanmeno.threadopt.mxbeans.ThreadOptMXBean;

import java.lang.management.ManagementPermission;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Implementation that provides data and limited control over the <code>ThreadOpt</code> class.
 * 
 * <p>MXBean</p>
 * <ul>
 *   <li>The compliant MXBean interface is: <code>ThreadOptMXBean</code></li>
 *   <li>The compliant MXBean class is: <code>ThreadOptMXBeanImpl</code></li>
 * </ul>
 * 
 * @see ThreadOptMXBean
 * @see ThreadOpt
 */
public class ThreadOptMXBeanImpl implements ThreadOptMXBean {

    /**
     * Reported by getVersion; this is separate from any version the interface defines.
     */
    static final private String threadOptMXBeanVersion = "1.0.0";

    /**
     * Gets the version of the MXBean implementation: <code>ThreadOptMXBeanImpl</code>.
     * The version may be different than the interface defined the the Managed Bean Interface class.
     *
     * @return version
     *
     */
    @Override
    public String getVersion() { return ThreadOptMXBeanImpl.threadOptMXBeanVersion; }

    /**
     * Created eagerly at class load, so getInstance always returns this same object.
     */
    private static final ThreadOptMXBeanImpl INSTANCE =
        new ThreadOptMXBeanImpl();
    
    /**
     * <p>Gets the only instance of the MXBean implementation.</p>
     *
     * @return <code>MXBean</code> implementation.
     */
    public static final ThreadOptMXBeanImpl getInstance() { return INSTANCE; }

    /* domain and type attributes */
    private static final String THREADOPT_MXBEAN_DOMAIN_TYPE = 
        "com.lanmeno.threadopt:type=ThreadOpt";

    /**
     * Returns object name instance
     */
    public static ObjectName getObjectName() {
        // The name is built from constants, giving
        // "com.lanmeno.threadopt:type=ThreadOpt,name=threadOpt". It is wrapped in an unchecked
        // exception so callers need not handle a checked one.
        try {
            return ObjectName.getInstance(THREADOPT_MXBEAN_DOMAIN_TYPE + 
                ",name=threadOpt");
        } catch (MalformedObjectNameException e) {
            // Wraps the checked exception in an unchecked one so callers need not catch
            // MalformedObjectNameException.
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#setLowToHighCPUTimeUseThresholdSecs(int)
     */ 
    @Override
    public void setLowToHighCPUTimeUseThresholdSecs(int val) {

        // The permission check runs before input validation, so a caller without "control"
        // permission gets a SecurityException even for an invalid value.
        SecurityManager sm = System.getSecurityManager();

        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }

        // Values of 0 or below are rejected and only logged, never clamped; for example, 0 leaves
        // the current threshold unchanged.
        if (val < 1) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.lowToHighCPUTimeUseThresholdSecs(int): " 
                + "Value of input parameter is not valid: " + val + " value will remain unchanged");
        } else {

            // Looked up on each call rather than cached, so the bean follows whichever ThreadOpt
            // instance currently exists.
            ThreadOpt to = ThreadOpt.getInstance();
            if (to == null) {
                System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                    + " ThreadOptMXBean.lowToHighCPUTimeUseThresholdSecs(int): " 
                    + "No running ThreadOpt found");
            } else {
                to.setLowToHighCPUTimeUseThresholdSecs(val);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getLowToHighCPUTimeUseThresholdSecs()
     */ 
    @Override
    public int getLowToHighCPUTimeUseThresholdSecs() {
        // Reading needs no permission, unlike the setter.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.lowToHighCPUTimeUseThresholdSecs(): " 
                + "No running ThreadOpt found");
            // -1 cannot be a real threshold because the setter accepts only values of 1 or more,
            // so it marks that no ThreadOpt was found.
            return -1;
        }
        return to.getLowToHighCPUTimeUseThresholdSecs();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#setTimeIntervalBetweenAffinitySettingsSecs(int)
     */ 
    @Override
    public void setTimeIntervalBetweenAffinitySettingsSecs(int val) {
        // Same guard and order as the threshold setter: permission check, then range check, then
        // instance lookup.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }

        // Rejects 0 or negative intervals without changing the stored value.
        if (val < 1) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.setTimeIntervalBetweenAffinitySettingsSecs(int): " 
                + "Value of input parameter is not valid: " + val + " value will remain unchanged");
        } else {

            ThreadOpt to = ThreadOpt.getInstance();
            if (to == null) {
                System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                    + " ThreadOptMXBean.setTimeIntervalBetweenAffinitySettingsSecs(int): " 
                    + "No running ThreadOpt found");
            } else {
                // Reached only when val >= 1 and a ThreadOpt exists.
                to.setTimeIntervalBetweenAffinitySettingsSecs(val);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getTimeIntervalBetweenAffinitySettingsSecs()
     */
    @Override
    public int getTimeIntervalBetweenAffinitySettingsSecs() {
        // Reading the interval needs no control permission.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getTimeIntervalBetweenAffinitySettingsSecs(): " 
                + "No running ThreadOpt found");
            // Since valid intervals are at least 1, -1 unambiguously means no ThreadOpt was found.
            return -1;
        }
        return to.getTimeIntervalBetweenAffinitySettingsSecs();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#doThreadAffinitySettingsNow()
     */
    @Override
    public void doThreadAffinitySettingsNow() {
        // Triggering an immediate affinity pass changes thread placement, so it is guarded like
        // the setters.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getTimeIntervalBetweenAffinitySettingsSecs(): " 
                + "No running ThreadOpt found");
            // Without a ThreadOpt the request is dropped after logging; there is nothing queued to
            // run later.
            return;
        }
        // Delegates the immediate run to ThreadOpt; what happens there is up to ThreadOpt.
        to.doThreadAffinitySettingsNow();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#setAffinitySetToAllCPUThreadsForEveryApplicationThread(boolean)
     */
    @Override
    public void setAffinitySetToAllCPUThreadsForEveryApplicationThread(boolean setToAllCPUThreads) {
        // Needs "control" permission because it switches the affinity mode for all application
        // threads.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getTimeIntervalBetweenAffinitySettingsSecs(): " 
                + "No running ThreadOpt found");
            // Returns without effect when no ThreadOpt exists.
            return;
        }
        // Passes the flag through unchanged; both true and false are accepted.
        to.setAffinitySetToAllCPUThreadsForEveryApplicationThread(setToAllCPUThreads);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#isAffinitySetToAllCPUThreadsForEveryApplicationThread()
     */
    @Override
    public boolean isAffinitySetToAllCPUThreadsForEveryApplicationThread() {
        // No permission check; this only reports the mode.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getTimeIntervalBetweenAffinitySettingsSecs(): " 
                + "No running ThreadOpt found");
            // false doubles as the no-instance answer, so callers cannot tell "not set" from "no
            // ThreadOpt" by the return value alone.
            return false;
        }
        return to.isAffinitySetToAllCPUThreadsForEveryApplicationThread();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#setRegExpThreadNameMatchForcesToLowCPUTime(String)
     */
    @Override
    public void setRegExpThreadNameMatchForcesToLowCPUTime(String regularExpressionForThreadNamesWithLowCPUTimeUse) {
        // Permission check comes first; the pattern itself is not checked here, neither for null
        // nor for empty.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.setRegExpThreadNameMatchForcesToLowCPUTime(String): " 
                + "No running ThreadOpt found");
            return;
        }
        // The interface's ...LowCPUTime setter maps to ThreadOpt's ...LowCPU setter, with the
        // string passed through as given.
        to.setRegExpThreadNameMatchForcesToLowCPU(regularExpressionForThreadNamesWithLowCPUTimeUse);
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getRegExpThreadNameMatchForcesToLowCPUTime()
     */
    @Override
    public String getRegExpThreadNameMatchForcesToLowCPUTime() {
        // Reading the pattern needs no permission.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getRegExpThreadNameMatchForcesToLowCPUTime(): " 
                + "No running ThreadOpt found");
            // An empty string is returned when no ThreadOpt exists, so it cannot be told apart
            // from an instance whose pattern is empty.
            return "";
        }
        return to.getRegExpThreadNameMatchForcesToLowCPU();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#setRegExpThreadNameMatchForcesToHighCPUTime(String)
     */
    @Override
    public void setRegExpThreadNameMatchForcesToHighCPUTime(String regularExpressionForThreadNamesWithHighCPUTimeUse) { 
        // Mirrors the low-CPU pattern setter: permission check, instance lookup, then a
        // pass-through.
        SecurityManager sm = System.getSecurityManager();

        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.setRegExpThreadNameMatchForcesToHighCPUTime(String): " 
                + "No running ThreadOpt found");
            return;
        }
        // Maps the interface's ...HighCPUTime name to ThreadOpt's ...HighCPU setter.
        to.setRegExpThreadNameMatchForcesToHighCPU(regularExpressionForThreadNamesWithHighCPUTimeUse);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getRegExpThreadNameMatchForcesToHighCPUTime()
     */
    @Override
    public String getRegExpThreadNameMatchForcesToHighCPUTime() { 
        // Reading needs no permission.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getRegExpThreadNameMatchForcesToHighCPUTime(): " 
                + "No running ThreadOpt found");
            // As with the low-CPU getter, "" stands for both no ThreadOpt and an empty pattern.
            return "";
        }
        return to.getRegExpThreadNameMatchForcesToHighCPU();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getCPUTimeUseForAllThreads()
     */
    @Override 
    public Map<Integer, Integer> getCPUTimeUseForAllThreads() {
        // Returns whatever map ThreadOpt builds; this method adds no logging or sentinel value.
        return ThreadOpt.getInstance().getCPUTimeUseForAllThreads();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getCPUTimeUseForAllThreadsList()
     */
    @Override 
    public List<ThreadIDCPUTimeNameMBean> getCPUTimeUseForAllThreadsList() { 
        // The list elements are ThreadIDCPUTimeNameMBean values, so JMX clients see each thread's
        // ID, CPU time and name.
        return ThreadOpt.getInstance().getCPUTimeUseForAllThreadsList();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getAffinityStatisticsForAllThreadsList()
     */
    @Override 
    public List<ProcessThreadAffinityStatisticsMBean> getAffinityStatisticsForAllThreadsList() { 
        // Forwards directly to ThreadOpt for per-thread affinity statistics.
        return ThreadOpt.getInstance().getAffinityStatisticsForAllThreadsList();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getThreadsNotRunnning()
     */
    @Override
    public int getThreadsNotRunnning() {
        // The four thread-count getters share this pattern: look up ThreadOpt, return -1 if it is
        // absent, otherwise read one count from its CPU thread set tracker.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getThreadsNotRunnning(): " 
                + "No running ThreadOpt found");
            // -1 marks that no ThreadOpt was found; callers should check for it before treating
            // the result as a count.
            return -1;
        }
        // Reads the count of threads in the not-running state from ThreadOpt's CPU thread set
        // tracker.
        return to.getCPUThreadSetRunning().getNotRunning();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getThreadsRunningOnCPUThreadsForLowCPUTimeConsumers()
     */
    @Override
    public int getThreadsRunningOnCPUThreadsForLowCPUTimeConsumers() {
        // Reading needs no permission.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getThreadsRunningOnCPUThreadsForLowCPUTimeConsumers(): " 
                + "No running ThreadOpt found");
            return -1;
        }
        // Reads the number for the low-CPU-time consumer set from the same tracker.
        return to.getCPUThreadSetRunning().getLowCPUConsumerCPUThreads();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getThreadsRunningOnCPUThreadsForHighCPUTimeConsumers()
     */
    @Override
    public int getThreadsRunningOnCPUThreadsForHighCPUTimeConsumers() {
        // Same lookup and sentinel pattern as the other thread-count getters.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getThreadsRunningOnCPUThreadsForHighCPUTimeConsumers(): " 
                + "No running ThreadOpt found");
            return -1;
        }
        // Reads the number for the high-CPU-time consumer set.
        return to.getCPUThreadSetRunning().getHighCPUConsumerCPUThreads();
    }
    
    /**
     * {@inheritDoc}
     *
     * @see com.lanmeno.threadopt.mxbeans.ThreadOptMXBean#getThreadsRunningOnAllCPUThreads()
     */
    @Override
    public int getThreadsRunningOnAllCPUThreads() {
        // Last of the four count getters; it returns -1 when no ThreadOpt exists.
        ThreadOpt to = ThreadOpt.getInstance();
        if (to == null) {
            System.err.println("[ThreadOptMXBean] " + System.currentTimeMillis() 
                + " ThreadOptMXBean.getThreadsRunningOnAllCPUThreads(): " 
                + "No running ThreadOpt found");
            return -1;
        }
        // Reads the number for the all-CPU-threads set.
        return to.getCPUThreadSetRunning().getAllCPUThreads();
    }
}
