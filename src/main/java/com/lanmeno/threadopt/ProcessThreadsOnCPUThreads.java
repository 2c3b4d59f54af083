/*
 * Tallies how often one thread was seen in each CPU thread set, and remembers the latest set and
 * when it was seen. Each running* call increments its own counter and _total, records the set and
 * stores the caller's timestamp. notRunningSet increments only its own counter, so _total counts
 * running sightings only and _lastSeenMS keeps its old value. toString reports first and last
 * sightings as rounded seconds since TimeUtils' start time, followed by the counters and the
 * current set's ordinal.
 */
package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.CPUThreadSet;

/**
 * Information on number of spins in each CPUThreadSet state.
 */
public class ProcessThreadsOnCPUThreads {
    private int _onNotRunningSet = 0;
    private int _onLowCPUConsumerSet = 0;
    private int _onHighCPUConsumerSet = 0;
    private int _onAllCPUThreads = 0;
    private int _total = 0;
    private CPUThreadSet _currentCPUThreadSet = CPUThreadSet.NOT_RUNNING;

    /**
     * Taken when the object is built, so "first seen" means creation time, not the first running
     * call.
     */
    private long _firstSeenMS = System.currentTimeMillis();
    /**
     * Stays 0 until a running* call; toString then clamps the last-seen seconds up to the
     * first-seen seconds.
     */
    private long _lastSeenMS = 0;

    public int getOnNotRunningSet() { return _onNotRunningSet; }
    public int getOnLowCPUConsumerSet() { return _onLowCPUConsumerSet; }
    public int getOnHighCPUConsumerSet() { return _onHighCPUConsumerSet; }
    public int getOnAllCPUThreads() { return _onAllCPUThreads; }
    public int getTotal() { return _total; }
    public CPUThreadSet getCurrentCPUThreadSet() { return _currentCPUThreadSet; }

    public long getFirstSeenMS() { return _firstSeenMS; }
    public long getLastSeenMS() { return _lastSeenMS; }

    /**
     * Does not touch _total or _lastSeenMS, unlike the three running methods.
     */
    public void notRunningSet() { _onNotRunningSet++; _currentCPUThreadSet = CPUThreadSet.NOT_RUNNING; }
    public void runningOnLowCPUConsumerSet(long timeMS) {
        _onLowCPUConsumerSet++;
        _total++;
        _currentCPUThreadSet = CPUThreadSet.LOW_CPU_TIME_CONSUMER_CPU_THREADS;
        _lastSeenMS = timeMS;
    }

    public void runningOnHighCPUConsumerSet(long timeMS) {
        _onHighCPUConsumerSet++;
        _total++;
        _currentCPUThreadSet = CPUThreadSet.HIGH_CPU_TIME_CONSUMER_CPU_THREADS;
        _lastSeenMS = timeMS;
    }

    public void runningOnAllCPUThreads(long timeMS) { 
        _onAllCPUThreads++; 
        _total++; 
        _currentCPUThreadSet = CPUThreadSet.ALL_CPU_THREADS;
        _lastSeenMS = timeMS;
    }
    
    @Override
    public String toString() {
        // Adding 500 before dividing by 1000 rounds to the nearest second for non-negative
        // offsets, e.g. 12,400 ms after start gives (12400+500)/1000 = 12 and 12,600 gives 13.
        long firstSeenSecs = (_firstSeenMS - TimeUtils.getStartTimeMillis() + 500) / 1000;
        long lastSeenSecs  = (_lastSeenMS  - TimeUtils.getStartTimeMillis() + 500) / 1000;
        // With _lastSeenMS still 0, the offset is hugely negative; this clamp reports it as equal
        // to the first-seen second.
        lastSeenSecs = (lastSeenSecs < firstSeenSecs) ? firstSeenSecs : lastSeenSecs;

        // The last field is the enum ordinal, so reordering CPUThreadSet's constants changes the
        // numbers this output contains.
        return firstSeenSecs   + " " +
               lastSeenSecs    + " " +
               _onNotRunningSet + " " +
               _onLowCPUConsumerSet  + " " +
               _onHighCPUConsumerSet + " " +
               _onAllCPUThreads + " " +
               _total           + " " +
               _currentCPUThreadSet.ordinal();
    }
}
