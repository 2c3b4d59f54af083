/*
 * Holds one snapshot of process CPU use: elapsed milliseconds, a wall-clock time, total CPU time
 * and a map from thread ID to CPU use. The constructor stamps each snapshot with a process-wide
 * increasing sequence number. toLogLine renders a snapshot as one space-separated line, and
 * logLineHeader gives the column names for that line.
 */
package com.lanmeno.threadopt;

import java.util.Map;

/**
 * Information on CPU used by all threads, total CPU time used and elapsed time.
 */
public class ProcessThreadsCPUUse {
    private static volatile long _sequenceCounter = 0L;

    /**
     * Synchronized so that snapshots built on different threads never share a number; the first
     * snapshot built gets 1, the next 2.
     */
    private static synchronized long updateSequenceCounter() { return ++_sequenceCounter; }

    private long       _sequenceNumber         = 0L;
    private long       _elapsedMilliseconds    = 0L;
    private long       _linuxEpochTime         = 0L;
    private long       _totalCPUTime           = 0L;
    private Map<Integer, Integer> _threadCPUUse = null;

    public long sequenceNumber() { return _sequenceNumber; }
    public long elapsedMilliseconds() { return _elapsedMilliseconds; }
    public long linuxEpochTime() { return _linuxEpochTime; }
    public long totalCPUTime() { return _totalCPUTime; }
    public Map<Integer, Integer> threadCPUUse() { return _threadCPUUse; }

    public ProcessThreadsCPUUse(long elapsedMilliseconds, long linuxEpochTime, long totalCPUTime, Map<Integer, Integer> threadCPUUse) {
        _sequenceNumber      = updateSequenceCounter();
        _elapsedMilliseconds = elapsedMilliseconds;
        _linuxEpochTime      = linuxEpochTime;
        _totalCPUTime        = totalCPUTime;
        _threadCPUUse        = threadCPUUse;
    }

    @Override
    public String toString() {
        return "SequenceNumber=" + _sequenceNumber + 
               " ElapsedMilliseconds=" + _elapsedMilliseconds + 
               " LinuxEpochTime=" + _linuxEpochTime +
               " TotalCPUTime=" + _totalCPUTime +
               " ThreadCPUUse=" + _threadCPUUse;
    }

    public String toLogLine() {
        // For a map whose toString gives "{12=5, 13=0}", this yields "{12 5 13 0}", so IDs and CPU
        // values alternate as flat columns. The map must be non-null here, whereas toString
        // accepts null.
        String pairs = _threadCPUUse.toString().replaceAll(", ", " ").replace('=', ' ');
        String pairsTrimmed = "";
        // An empty map prints as "{}" (length 2), so pairsTrimmed stays empty; otherwise the first
        // and last characters, the braces, are cut off.
        if (pairs.length() > 2) {
            pairsTrimmed = pairs.substring(1, pairs.length() - 1);
        }
        // Example result: "[ThreadOptPTCPU: 1 1000 <epoch> 40 12 5 13 0 ]" followed by a newline,
        // in the column order logLineHeader names.
        return "[ThreadOptPTCPU: " + 
               _sequenceNumber      + " " + 
               _elapsedMilliseconds + " " + 
               _linuxEpochTime      + " " +
               _totalCPUTime        + " " +
               pairsTrimmed         + " ]\n";
    }

    public String logLineHeader() {
        return "[ThreadOptPTCPUH: SequenceNumber ElapsedMilliseconds LinuxEpochTimeMilliseconds TotalCPUTimeUseSeconds ThreadID_CPUTimeUse_Pairs ]\n";
    }

}
