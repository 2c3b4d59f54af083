/*
 * Holds one thread's affinity statistics snapshot for the ProcessThreadAffinityStatisticsMBean
 * interface. Every value is fixed when the public constructor runs, because the class has no
 * setters. The getters return the stored values as they are, except the two seen times. Those are
 * kept in milliseconds and reported as whole seconds relative to TimeUtils.getStartTimeMillis().
 */
package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.CPUThreadSet;
import com.lanmeno.threadopt.mxbeans.ProcessThreadAffinityStatisticsMBean;

public class ProcessThreadAffinityStatisticsMBeanImpl implements ProcessThreadAffinityStatisticsMBean {
    private static final String ProcessThreadAffinityStatisticsMBeanVersion = "1.0.0";

    /**
     * Get the version of the MXBean interface
     */
    public String getVersion() {
        return ProcessThreadAffinityStatisticsMBeanImpl.ProcessThreadAffinityStatisticsMBeanVersion;
    }

    /**
     * These defaults survive only through the private constructor. The public constructor
     * overwrites every field, so a null Integer or CPUThreadSet passed in is returned as null by
     * its getter.
     */
    private Integer _threadID = 0;
    private Integer _onLowCPUConsumerSet = 0;
    private Integer _onHighCPUConsumerSet = 0;
    private Integer _onAllCPUThreads = 0;
    private Integer _total = 0;
    private CPUThreadSet _currentCPUThreadSet = CPUThreadSet.NOT_RUNNING;
    private long _firstSeenMS = 0;
    private long _lastSeenMS = 0;
    private String _threadName = "";

    /**
     * Being private, this stops other classes from building an instance without the full set of
     * values.
     */
    private ProcessThreadAffinityStatisticsMBeanImpl() {
    }

    public ProcessThreadAffinityStatisticsMBeanImpl(Integer threadID,
                                                    Integer onLowCPUConsumerSet,
                                                    Integer onHighCPUConsumerSet,
                                                    Integer onAllCPUThreads,
                                                    Integer total,
                                                    CPUThreadSet currentCPUThreadSet,
                                                    long firstSeenMS,
                                                    long lastSeenMS,
                                                    String threadName) {
        _threadID = threadID;
        _onLowCPUConsumerSet = onLowCPUConsumerSet;
        _onHighCPUConsumerSet = onHighCPUConsumerSet;
        _onAllCPUThreads = onAllCPUThreads;
        _total = total;
        _currentCPUThreadSet = currentCPUThreadSet;
        _firstSeenMS = firstSeenMS;
        _lastSeenMS = lastSeenMS;
        _threadName = threadName;
    }

    @Override
    public Integer getThreadID() {
        return _threadID;
    }

    @Override
    public Integer getOnLowCPUTimeConsumerSet() {
        return _onLowCPUConsumerSet;
    }

    @Override
    public Integer getOnHighCPUTimeConsumerSet() {
        return _onHighCPUConsumerSet;
    }

    @Override
    public Integer getOnAllCPUThreads() {
        return _onAllCPUThreads;
    }

    @Override
    public Integer getTotal() {
        return _total;
    }

    @Override
    public CPUThreadSet getCurrentCPUThreadSet() {
        return _currentCPUThreadSet;
    }

    @Override
    public Long getFirstSeenSecs() {
        // Adding 500 before the integer division rounds to the nearest second for non-negative
        // offsets. For example, 2499 ms gives 2 and 2500 ms gives 3. A negative offset rounds
        // toward zero instead: -1600 ms gives -1.
        return (_firstSeenMS - TimeUtils.getStartTimeMillis() + 500) / 1000;
    }

    @Override
    public Long getLastSeenSecs() {
        // Uses the same rounding as getFirstSeenSecs.
        return (_lastSeenMS - TimeUtils.getStartTimeMillis() + 500) / 1000;
    }

    @Override
    public String getThreadName() {
        return _threadName;
    }
}
