package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The MonitorProcessCPUUse class collects information of the threads' CPU
 * use so that decisions can be made as to which set of 
 * CPU threads to use for this application's threads.  Snapshots of the
 * CPU time used by the application threads are collected every monitoring
 * time interval and a history of snapshots is kept.  
 * 
 * <p>There will be a pre-configured number of snapshots that are saved
 * and this number can be configured with command-line options. The oldest
 * and the most recent snapshots are compared to split the application
 * threads into low and high CPU consumers.
 * 
 * <p>TimeMXBean is used for timing and logging. 
 * 
 * <p>When run as a daemon thread, this thread loops calling
 * collectThreadCPUUseInfo() forever.  There are a number of options and
 * methods in this class that allow for controlling what data is collected,
 * the time intervals between observations, and the accessor methods provide
 * access to data collected and calculated.
 *
 */
public class MonitorProcessCPUUse extends Thread {
    
    
    /** MonitorProcessCPUUse: Process Options Defaults      */
            
    /** Default: verbose on flag, if true set verbose flag to on, if false do nothing  */
    private final boolean verboseOnDefaultValue = false;

    /** Default: verbose ThreadOpt flag */
    private final boolean verboseDefaultValue = false;

    /** Default:  verbose MoniorProcessCPUUse flag on/off */
    private final boolean verboseMonitoringDefaultValue = false;

    /** Default: display application threads in verbose output */
    private final boolean verboseDisplayThreadsDefaultValue = false;

    /** Default: verbose thread name settings */
    private final boolean verboseThreadNameDefaultValue = false;

    /** Default: verbose output from parsing options from the command line */
    private final boolean verboseOptionsCheckDefaultValue = false;

    private final boolean verboseProgressDefaultValue = false;

    /** Default for if we should use the /tmp file for logging. */
    private final boolean logDefaultValue = false;

    /** Default settings for if a file should be written when each performance snapshot is collected: true on/false off */
    private final boolean savePerformanceSnapshotsToFileDefaultValue = false;

    /** Default settings for if the first performance snapshot should be skipped: true on/false off */
    private final boolean skipFirstPerformanceSnapshotDefaultValue = false;

    /** Default settings for if application thread CPU use data used to make affinity decisions or not value (true/false)      */
    private final boolean useCPUMonitoringDefaultValue = false;

    /** Default value for use use thread names (true) or thread ids (false) when getting low and high CPU use threads */
    private final boolean useThreadNamesDefaultValue = true;

    /** monitoring start delay (default; milliseconds), monitoring threads will start after this time */
    private final long monitoringDelayStartTimeMSDefaultValue = 12000L;

    /** Default:  MonitorProcessCPUUse time interval between snapshots (seconds)  */    
    private final int monitoringTimeIntervalBetweenSnapshotsSecsDefaultValue = 60;

    /** Flag to indicate if the time interval between output of thread names/ids in the logging file is set on the command line or not */
    private final boolean monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLineDefaultValue = false;

    /** Default interval between printing application thread names to the snapshot logging file */
    private final int monitoringTimeIntervalBetweenWritingThreadsNamesSecsDefaultValue = 600;

    /** Default interval between printing application thread to CPU affinity settings to the snapshot logging file */
    private final int monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecsDefaultValue = 300;

    
    /** MonitorProcessCPUUse: Process Options Flags      */
            
    /** Set to true if the verboseOn option was processed. */
    private boolean verboseOn = verboseOnDefaultValue;

    /** Set to true if the verbose option was specified. */
    private boolean verbose = verboseDefaultValue;

    /** Set to true if the verboseMonitoring option was specified. */
    private boolean verboseMonitoring = verboseMonitoringDefaultValue;

    private boolean verboseDisplayThreads  = verboseDisplayThreadsDefaultValue;

    /** Set to true if the verboseThreadName option was specified. */
    private boolean verboseThreadName  = verboseThreadNameDefaultValue;

    private boolean verboseOptionsCheck = verboseOptionsCheckDefaultValue;

    /**
     * Set by vp or vprogress, and also forced on after option parsing whenever v or verbose=true
     * was given.
     */
    private boolean verboseProgress = verboseProgressDefaultValue;

    /** Set to true if log file option specified. */
    private boolean log = logDefaultValue;

    /** Set value for if a file should be written when each performance snapshot is collected */
    private boolean savePerformanceSnapshotsToFile = savePerformanceSnapshotsToFileDefaultValue;

    /** Set value for if the first performance snapshot should be skipped. */
    private boolean skipFirstPerformanceSnapshot = skipFirstPerformanceSnapshotDefaultValue;

    /** Set value for if application thread CPU use data is to be periodically collected (true) or not (false) */
    private boolean useCPUMonitoring = useCPUMonitoringDefaultValue;

    private boolean useThreadNames = useThreadNamesDefaultValue;

    /** Set monitoring start delay (milliseconds) value, monitoring threads will start after this time */
    private long monitoringDelayStartTimeMS = monitoringDelayStartTimeMSDefaultValue;

    /** MonitorProcessCPUUse time interval between snapshots (seconds)      */
    private int monitoringTimeIntervalBetweenSnapshotsSecs =  monitoringTimeIntervalBetweenSnapshotsSecsDefaultValue;

    /** MonitorProcessCPUUse time interval between snapshots (seconds). This value can be changed by calling one of the set functions.
     * The snapshot thread picks up the setting of monitoringTimeIntervalBetweenSnapshotsSecsMXBeans.
     */
    private int monitoringTimeIntervalBetweenSnapshotsSecsMXBeans =  monitoringTimeIntervalBetweenSnapshotsSecs;

    /** Flag to indicate if the time interval between output of thread names/ids in the logging file is set on the command line or not */
    private boolean monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLine = monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLineDefaultValue;

    /** Interval between printing application thread names to the snapshot logging file */
    private int monitoringTimeIntervalBetweenWritingThreadsNamesSecs =  monitoringTimeIntervalBetweenWritingThreadsNamesSecsDefaultValue;

    /** Interval between printing application thread to CPU affinity settings to the snapshot logging file */
    private int monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecs =  monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecsDefaultValue;
    
    /** Indicator to note that the application provided a specific list of CPU threads for low CPU consuming app threads    */
    private boolean listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided = false;
    
    /** Indicator to note that the application provided a specific list of CPU threads for high CPU consuming app threads    */
    private boolean listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided = false;

    /** Flag to indicate if the performance snapshot file is open to prevent adding a second time */
    private static boolean performanceSnapshotsFileOpen = false;
    
    /**
     * Historical CPU Time data is recorded for every application thread collected every monitoringTimeInterval. The number of the most 
     * recent data to save. At this time we are saving six data items for analyzing a thread's trend.
     */
    private int historicalThreadCPUDataNumberOfElementsDefaultValue = 6;

    /**
     * The command line options for monitoring. These options are read, stored as a string, and printed to the log file.
     */
    private String commandLineOptionsForMonitoring = "";

    
    /** ThreadOpt: Decisions      */

    /** ProcessThreads object, created during construction */
    private ProcessThreads processThreads = null;

    /**
     *   Default threshold value of percent of CPU Time use, this is interpreted as 0 to 100.
     */
    private int mLowToHighPercentCPUTimeUseThresholdDefaultValue = 20;
    
    /** 
     *  percent of CPU Time use, this is interpreted as 0 to 100 (default is configurable value)
     *  The threshold can be reset by calling the appropriate set method.
     */
    private int mLowToHighPercentCPUTimeUseThreshold = mLowToHighPercentCPUTimeUseThresholdDefaultValue;
    
    /** most recent threshold for low to high (seconds)     */
    private long mostRecentlyCalculatedThresholdForLowToHighSecs = 0L;
    
    /** Number of snapshots to save for historical thread CPU use data      */
    private int historicalThreadCPUDataNumberOfElements = historicalThreadCPUDataNumberOfElementsDefaultValue;

    /** 
     * Number of snapshots to save for historical thread CPU use data. The snapshot thread is responsible for modifying the size of the historicalThreadCPUData data structure if this value is changed.
     */
    
    private int historicalThreadCPUDataNumberOfElementsMXBeans = historicalThreadCPUDataNumberOfElements;
    
    /** 
     *   Historical CPU time data
     */
    private ArrayBlockingQueue<ProcessThreadsCPUUse> historicalThreadCPUData = new ArrayBlockingQueue<ProcessThreadsCPUUse>(this.historicalThreadCPUDataNumberOfElements);

    /** TimeMXBean for timimg and logging */
    private TimeMXBean timeMXBean = null;
    
    /** Number of lines written to the snapshot logging file */
    private long numberOfLinesWrittenToMonitoringSnapshotLogFile = 0L;
    
    /** Number of lines to write to the snapshot logging before writing the header again */
    private long numberOfLinesToWriteBetweenHeadersInTheMonitoringSnapshotLogFile = 100;
    
    /** Total number of lines with thread id and thread names output in the monitoring log file      */
    private long numberOfThreadIDAndThreadNameLines = 0L;

    /** Set to true after the header items are written out in the log file */
    private boolean isTheMonitoringSnapshotLogFileHeaderWritten = false;
    
    /**
     * Set to true if the thread id to thread name mapping is to be written out
     * in the monitoring log file.
     */
    private boolean printThreadIDAndNameToSnapshotLogFile = true;
    
    /**
     * Seconds since JVM start of the last thread id/name write. Starting at 0 means the first
     * write waits until the JVM has run longer than the interval, not merely since monitoring
     * began.
     */
    private double timeOfPreviousPrintingThreadIDToThreadNameSec = 0.0D;
    
    /**
     * Seconds since JVM start of the last affinity write. Starting at 0 means the first write
     * comes with the first snapshot after 300 seconds of JVM time by default.
     */
    private double timeOfPreviousPrintingThreadsThreadCPUAffinity = 0.0D;
    
    /**
     * The time interval between printing thread id to thread name mappings in the MonitoringSnapshotLogFile when the
     * interval is not set on the command line. It grows each time the mapping is printed.
     */
    private double intervalBetweenPrintingThreadIDToThreadNameSec = 60.0D;
    
    /**
     * Method to construct the log line prefix.  Set here so that we
     * have the same prefix for all places where output is generated.
     * This method figures out if we can use the timeMXBean (the start
     * time has been set) and then if it has it notes the time better
     * than milliseconds but seconds.NanoSecondsSinceJVMStart.  Otherwise
     * it returns [ThreadOpt]
     * 
     * @return String prefix of the log line.
     */
    private String getLogLinePrefix() {
    	// timeMXBean is null only until the public constructor assigns it, so messages from before
    	// that carry no time stamp.
    	if (timeMXBean != null) {
    		return timeMXBean.getElapsedTimeSinceJVMStartSecStr() + " [ThreadOpt] ";
    	} else {
    		return "[ThreadOpt] ";
    	}
    }

    /**
     * Method to construct the monitoring log line prefix.  Set here so that we
     * have the same prefix for all places where output is generated.
     * This method figures out if we can use the timeMXBean (the start
     * time has been set) and then if it has it notes the time better
     * than milliseconds but seconds.NanoSecondsSinceJVMStart.  Otherwise
     * it returns [ThreadOptMonitoring]
     * 
     * @return String prefix of the log line.
     */
    private String getThreadOptMonitoringLogLinePrefix() {
    	if (timeMXBean != null) {
    		return timeMXBean.getElapsedTimeSinceJVMStartSecStr() + " [ThreadOptMonitoring] ";
    	} else {
    		return "[ThreadOptMonitoring] ";
    	}
    }

    private static MonitorProcessCPUUse thisMonitorProcessCPUUseInstance = null;
    
    /**
     * This returns the most recently constructed instance, set at the start of its constructor
     * before options are parsed. It is null until then.
     */
    static MonitorProcessCPUUse getInstance() {
		return thisMonitorProcessCPUUseInstance;
	}
    
    
    //*****Set Methods*****
    
    /**
     * Method to set the time interval between performance snapshots of application threads CPU use. Extraneous settings of numbers less than
     * 1 default to the value of 1. This method sets the value of the MXBean number of seconds for the time interval between performance
     * snapshots. The snapshot collection method is responsible for checking for changes.
     *
     * @param monitoringTimeIntervalBetweenSnapshotsSecsMXBeans
     *            int value of the new time interval between performance
     *            snapshots in seconds (if less than 1, set to 1).
     */
    public void setTimeIntervalBetweenPerfSnapshotsSecs(
    		int monitoringTimeIntervalBetweenSnapshotsSecsMXBeans) {
        if (monitoringTimeIntervalBetweenSnapshotsSecsMXBeans < 1) {
        	System.err.println(getLogLinePrefix() +
                                     "MonitorProcessCPUUse.setTimeIntervalBetweenPerfSnapshotsSecs()" +
                                     " is less than one. Value will be set to one.");
        	monitoringTimeIntervalBetweenSnapshotsSecsMXBeans = 1;
        }
        // Only the MXBeans copy changes here. The monitoring loop picks it up on its next
        // one-second tick, and values below 1 become 1.
        this.monitoringTimeIntervalBetweenSnapshotsSecsMXBeans = monitoringTimeIntervalBetweenSnapshotsSecsMXBeans;
    }

    /**
     * Method to get the time interval between performance snapshots of
     * application thread's CPU use. 
     *
     * @return int value of the setting of the MXBean number of seconds for the
     *         time interval between performance snapshots.
     */
    public int getTimeIntervalBetweenPerfSnapshotsSecs() {
        return this.monitoringTimeIntervalBetweenSnapshotsSecsMXBeans;
    }


    /**
     * Method to set the number of snapshots of historical thread CPU use to
     * keep. Extraneous settings of numbers less than 2 default to the value of
     * 2. The method modifies the MXBeans value. The collection thread is
     * responsible for checking for changes.
     *
     * @param historicalThreadCPUDataNumberOfElementsMXBeans
     *            int value of the new number of historical thread CPU snapshots
     *            to save (if less than 2, set to 2).
     */
    public void setNumberOfHistoricalThreadCPUSnapshotsToSave(
    		int historicalThreadCPUDataNumberOfElementsMXBeans) {
        // Two is the minimum because the comparison needs an oldest and a newest snapshot. The new
        // size is applied by updateHistoricalThreadCPUDataStructures on the monitoring thread.
        if (historicalThreadCPUDataNumberOfElementsMXBeans < 2) {
        	System.err.println(getLogLinePrefix() +
                                     "MonitorProcessCPUUse.setNumberOfHstoricalThreadCPUSnapshotsToSave()" +
                                     " is less than two. Value will be set to two because we need two for comparison.");
        	historicalThreadCPUDataNumberOfElementsMXBeans = 2;
        }
        this.historicalThreadCPUDataNumberOfElementsMXBeans = historicalThreadCPUDataNumberOfElementsMXBeans;
    }

    /**
     * Method to get the setting for the number of historical thread CPU
     * snapshots to save. This method gets the value for the MXBean
     * numberOfHistoricalThreadCPUSnapshotsToSave.
     *
     * @return int value of the setting of
     *         numberOfHistoricalThreadCPUSnapshotsToSave.
     */
    public int getNumberOfHistoricalThreadCPUSnapshotsToSave() {
        return this.historicalThreadCPUDataNumberOfElementsMXBeans;
    }
    
    /**
     * Method to set the threshold for low to high CPU time use. Values
     * less than 1 are rejected and leave the threshold unchanged.
     *
     * @param mLowToHighPercentCPUTimeUseThreshold
     *            int value of the the new threshold for low to
     *            high CPU time use that is to be used.
     */
    public void setLowToHighPercentCPUTimeUseThreshold(
            int mLowToHighPercentCPUTimeUseThreshold) {
        // Values below 1 are rejected and there is no upper bound, so a value over 100 classes
        // every thread as low. Unlike the interval and history size, this takes effect on the next
        // list construction without passing through the monitoring thread.
        if (!(mLowToHighPercentCPUTimeUseThreshold < 1)) {
            this.mLowToHighPercentCPUTimeUseThreshold = mLowToHighPercentCPUTimeUseThreshold;
            if (this.verboseMonitoring) {
            	System.out.println(getLogLinePrefix() +
                     "MonitoringProcessCPUUse.setLowToHighPercentCPUTimeUseThreshold " +
                     "resetting valule to: " +
                     mLowToHighPercentCPUTimeUseThreshold);
            }
        } else {
        	System.err.println(getLogLinePrefix() +
                                     "MonitorProcessCPUUse.setLowToHighPercentCPUTimeUseThreshold(int): " +
                                     "Value of input parameter is not valid: " + 
                                     mLowToHighPercentCPUTimeUseThreshold + " value will remain unchanged: " + this.mLowToHighPercentCPUTimeUseThreshold);
        }

    }

    /**
     * Method to get the current threshold for low to high CPU time use. The
     * method does not return the MXBean value.
     *
     * @return int value of the currently set value for the threshold for low to
     *         high CPU time use that is being used.
     */
    public int getLowToHighPercentCPUTimeUseThreshold() {
        return mLowToHighPercentCPUTimeUseThreshold;
    }

    /**
     * Method to get the most recently calculated threshold for low to high CPU
     * time use. During calculation, if a usage reaches this setting, it is
     * considered a high CPU use thread.
     *
     * @return long value of the most recently calculated threshold for low to
     *         high CPU time use in seconds.
     */
    long getMostRecentlyCalculatedThresholdForLowToHighSecs() {
        // Whole seconds from the last call of constructListsOfLowCPUAndHighCPUConsumingAppThreads.
        // It stays 0 until that method runs with at least one snapshot.
        return mostRecentlyCalculatedThresholdForLowToHighSecs;
    }
    
    /** 
     * Method to get the number of data elements currently saved in the historical data structure. A real time count number of all the
     * data items saved in the historial CPU time data construct.
     * 
     * @return int value of the number of thread CPU time uses in the data structure.
     */
    int historicalThreadCPUDataNumberOfDataElements() {
    	// This reports the live count, which can be below the configured size until enough
    	// snapshots have been collected.
    	return historicalThreadCPUData.size();
    }
    
    
    //*****end of Set Methods*****
    

    
    
    /**
     * Method to add a historical measurement to the historical data structure
     * that has information on all application threads. The API to the
     * ArrayBlockingQueue is used because we know the size will be limited.
     *
     * @param aMeasurementForHistoricalData
     *            a ProcessThreadsCPUUse object that is a measurement of the CPU
     *            use of the threads in the process, and placed on the data
     *            structure.
     */
    public synchronized void addAMeasurement(
            ProcessThreadsCPUUse aMeasurementForHistoricalData) {
    	// A full queue rejects offer, so the oldest snapshot is polled off and the new one
    	// retried. The queue thus always holds the most recent snapshots, oldest at the head. This
    	// method, the resize and the list construction all lock this object, so none of them sees
    	// a half-replaced queue.
    	if (aMeasurementForHistoricalData == null) {
    		// Exit the method if the input parameter is null
    		System.err.println(getThreadOptMonitoringLogLinePrefix() +
    					"addAMeasurement: null input parameter.");
    		return;
    	}
        // Try to add the item to the array.
        if (!historicalThreadCPUData
                .offer(aMeasurementForHistoricalData)) {
            // If there isn't space available
            // eliminate the oldest element and see if it can be added.
            historicalThreadCPUData.poll();
            if (!historicalThreadCPUData
                    .offer(aMeasurementForHistoricalData)) {
                System.err.println(getThreadOptMonitoringLogLinePrefix() +
                        "addAMeasurement: ERROR: " +
                        "Unable to add elements to data structure.");
            }
        }

    }
    
    /**
     * Method to update the historical data structure for storing historical
     * application thread CPU use data.
     */
    public synchronized void updateHistoricalThreadCPUDataStructures() {
        // This runs only on the monitoring thread, once per one-second tick. A value written
        // through setNumberOfHistoricalThreadCPUSnapshotsToSave takes effect here and not at the
        // time of the call.
        if (this.historicalThreadCPUDataNumberOfElements == this.historicalThreadCPUDataNumberOfElementsMXBeans) {
            return;
        } else {
            if (this.historicalThreadCPUDataNumberOfElementsMXBeans < 2) {
                this.historicalThreadCPUDataNumberOfElementsMXBeans = 2;
            }
            // When shrinking, the oldest snapshots go first, as in addAMeasurement.
            while (historicalThreadCPUData.size() > this.historicalThreadCPUDataNumberOfElementsMXBeans) {
                historicalThreadCPUData.poll();
            }
            // This copies the existing snapshots into the new queue in order, so the oldest-first
            // layout that constructListsOfLowCPUAndHighCPUConsumingAppThreads depends on is kept.
            // The new queue is fair, unlike the initial one.
            historicalThreadCPUData = new ArrayBlockingQueue<>(
                    this.historicalThreadCPUDataNumberOfElementsMXBeans, true,
                    historicalThreadCPUData);

            this.historicalThreadCPUDataNumberOfElements = this.historicalThreadCPUDataNumberOfElementsMXBeans;
        }
    }
    

    /**
     * The constructListsOfLowCPUAndHighCPUConsumingAppThreads method gets low
     * CPU use and high CPU use threads.  Method assumes that data has been collected
     * so this method should get called when there is data and proper time slice.  Method 
     * uses the oldest CPU use recorded alone when there is only one
     * entry, so as the system comes up on line there may be
     * some transient effects.  This version of the method sends the results 
     * back in the lists provided as input parameters.
     * 
     * @param lowCPUConsumers
     *            List of Integer IDs of threads that consume low CPU and these
     *            should get the low CPU use budget.
     * @param highCPUConsumers
     *            List of Integer IDs of thread that consume high CPU and these
     *            should get the high CPU use budget.
     */
    public synchronized void constructListsOfLowCPUAndHighCPUConsumingAppThreads(
    		List<Integer> lowCPUConsumers,
            List<Integer> highCPUConsumers) {

        /**
         * Determine how many entries in the data structure: size
         */
        int size = historicalThreadCPUData.size();
        if (size == 0) {
        	if (verboseMonitoring) { 
	            System.out.println(getThreadOptMonitoringLogLinePrefix() +
	                    "constructListsOfLowCPUAndHighCPUConsumingAppThreads: " +
	                    "Method is returning because no performance information collected.");
	            System.out.println(getThreadOptMonitoringLogLinePrefix() +
	                    "constructListsOfLowCPUAndHighCPUConsumingAppThreads: " +
	                    "Consider decreasing the monitoring start delay time or increasing the ThreadOpt start delay time.");
        	}
            // If there are no entries, exit the method at this point
            // since there is nothing to do.
            return;
        }
        
        /**
         * At least one entry exists in the data structure. If there are at
         * least two entries, use the oldest and most recent to determine the
         * CPU use. If there is only one entry, its values are measured from
         * program start.
         */
        ProcessThreadsCPUUse[] ProcessThreadsCPUUseArray = new ProcessThreadsCPUUse[historicalThreadCPUDataNumberOfElements];

        // toArray returns elements head first, so index 0 is the oldest and size-1 the newest. If
        // the queue holds more than the array passed, toArray allocates a larger one and these
        // indexes still hold.
        ProcessThreadsCPUUse[] presentArrayofSnapshots
                                               = historicalThreadCPUData.
                                                   toArray(ProcessThreadsCPUUseArray);
    
        int indexOfHistoricalItemToConsider = size-1;
        //
        // Get the oldest value in the data structure.
        //
        ProcessThreadsCPUUse oldestSnapshot  = presentArrayofSnapshots[0];
        long oldestThreadsCPUUse             = oldestSnapshot.totalCPUTime();
        long oldestSequenceNumber            = oldestSnapshot.sequenceNumber();
        long oldestElapsedTimeMillisecs      = oldestSnapshot.elapsedMilliseconds();
        //
        // Get the newest value in the data structure.
        //
        ProcessThreadsCPUUse mostRecentSnapshot    = presentArrayofSnapshots[indexOfHistoricalItemToConsider];
        long mostRecentThreadsCPUUse               = mostRecentSnapshot.totalCPUTime();
        long mostRecentSequenceNumber              = mostRecentSnapshot.sequenceNumber();
        long mostRecentElapsedTimeMillisecs        = mostRecentSnapshot.elapsedMilliseconds();
        //
        // Calculate the time elapsed between those two items
        //
        long elapsedTimeMillisecs = 0L;
        // Equal sequence numbers mean oldest and newest are the same snapshot, which happens when
        // only one is stored. The interval is then that snapshot's own elapsed time, and each
        // thread's use is taken whole rather than as a difference.
        if (mostRecentSequenceNumber == oldestSequenceNumber) {
            elapsedTimeMillisecs  = oldestElapsedTimeMillisecs;
        } else {
            elapsedTimeMillisecs = mostRecentElapsedTimeMillisecs - oldestElapsedTimeMillisecs;
        }
        
        if (verboseMonitoring) {
        	long    timeNow =  System.currentTimeMillis();
            System.out.println(getThreadOptMonitoringLogLinePrefix() +
                    "HighOrLowAppThreads: Oldest CPU use data (sequence:      " +
                    oldestSequenceNumber + ") " +
                    "Elapsed time (ms): " +
                    oldestElapsedTimeMillisecs +
                    " Total CPU time (sec): " +
                    oldestThreadsCPUUse);
            if (mostRecentSequenceNumber != oldestSequenceNumber) {
                System.out
                        .println(getLogLinePrefix() +
                                "HighOrLowAppThreads: Most recent CPU use data (sequence: " +
                                mostRecentSequenceNumber + ") " +
                                "Elapsed time (ms): " +
                                mostRecentElapsedTimeMillisecs +
                                " Total CPU time (sec): " +
                                mostRecentThreadsCPUUse);
            }
            long initialTime = 0L;
            long CPUDifference = 0L;
            String indexNote = "";
            if (mostRecentSequenceNumber == oldestSequenceNumber) {
                indexNote = "program start and " + oldestSequenceNumber;
                CPUDifference = oldestThreadsCPUUse;
            } else {
                indexNote = oldestSequenceNumber + " and " +mostRecentSequenceNumber;
                CPUDifference = mostRecentThreadsCPUUse - oldestThreadsCPUUse;
            }
            System.out
                    .println(getLogLinePrefix() +
                            "HighOrLowAppThreads: Differences for snapshots: " +
                            indexNote + " " +
                            "Time interval between: " +
                            elapsedTimeMillisecs +
                            " (ms) CPU time: " +
                            CPUDifference + " (sec)");
        }

        if (verboseMonitoring) {
            System.out
                    .println(getLogLinePrefix() +
                            "HighOrLowAppThreads: Low to high percent CPU time use threshold: " +
                            mLowToHighPercentCPUTimeUseThreshold);
        }

        //
        // Calculate the CPU time (seconds) this interval that is considered high: the interval in
        // milliseconds times the percent, divided by 100 * 1000, rounded.
        //
        long thresholdForLowToHighSecs = 
                (long) ((((float) elapsedTimeMillisecs
                                * mLowToHighPercentCPUTimeUseThreshold))
                                / 100000 + 0.5f);
        
        // Cache the value most recently calculated.
        this.mostRecentlyCalculatedThresholdForLowToHighSecs = 
                thresholdForLowToHighSecs;
        
        // The threshold computed above is whole seconds, as this message prints it. The float
        // product keeps a long interval times a large percent from overflowing int arithmetic
        // before the divide.
        if (verboseMonitoring) {
            System.out.println(getLogLinePrefix() +
                                     "Monitoring: Percent CPU time use threshold = " +
                                     (thresholdForLowToHighSecs) +
                                     " seconds over interval " +
                                     elapsedTimeMillisecs / 1e3f + " seconds.");
        }
        
        /** Construct the two Lists as described in the method's JavaDoc information.
         * Iterate over the more recent entries and find the corresponding older entry
         * in the array of historical data. If the thread ID is not in the older set, its
         * most recent CPU use is used as is.
         */

        Map<Integer,Integer> olderThreadIDToThreadCPUUse = oldestSnapshot.threadCPUUse();
        Map<Integer,Integer> newerThreadIDToThreadCPUUse = mostRecentSnapshot.threadCPUUse();
        
        Integer newerCPUUse = null;
        String separator = " ";
        String labelOfLowThreadsBeingAdded = getLogLinePrefix() + "HighOrLowAppThreads: Add low: ";
        String labelOfHighThreadsBeingAdded = getLogLinePrefix()+ "HighOrLowAppThreads: Add HIGH: ";
        
        // Results are appended to the caller's lists, which are never cleared here. Callers need
        // fresh lists on each call, as main() does.
        for (Integer threadID : newerThreadIDToThreadCPUUse.keySet()) {
            newerCPUUse                                     = newerThreadIDToThreadCPUUse.get(threadID);
            Integer olderCPUUse                             = olderThreadIDToThreadCPUUse.get(threadID);
            long    cpuUseDifferenceOverInterval            = 0L;
            // A thread missing from the oldest snapshot, for example one started since, is judged
            // on its whole recorded use. A thread present only in the oldest snapshot is not
            // visited and lands in neither list.
            if (mostRecentSequenceNumber != oldestSequenceNumber && olderCPUUse != null) {
                cpuUseDifferenceOverInterval            = newerCPUUse.intValue() - olderCPUUse.intValue();
            } else {
                cpuUseDifferenceOverInterval            = newerCPUUse;
            }
            
            // Equality counts as high. Worked example: 60,000 ms between the oldest and newest
            // snapshots at the default 20 percent gives 60000 * 20 / 100000 + 0.5 = 12.5,
            // truncated to 12. A thread whose use grew by 12 or more over that span is classed
            // high. The per-thread values are compared directly against this seconds figure, so
            // both must be in the same unit.
            if (cpuUseDifferenceOverInterval >= thresholdForLowToHighSecs) {
                // Enter into the high CPU threads list
                highCPUConsumers.add(threadID);
                if (this.verboseMonitoring) {
                    System.out.println(labelOfHighThreadsBeingAdded + threadID + separator + cpuUseDifferenceOverInterval);
                }
            } else {
                // Enter into the low CPU threads list
                lowCPUConsumers.add(threadID);
                if (this.verboseMonitoring) {
                    System.out.println(labelOfLowThreadsBeingAdded + threadID + separator + cpuUseDifferenceOverInterval);
                }
            }
        }
    }
    
    private void initializeApplicationThreadCPUTimeUseLogging() {
        
        String  monitorSnapshotFileName     = null;
        File    monitorSnapshotFile         = null;

        FileWriter      fileWriter         = null;
 
        
        if (savePerformanceSnapshotsToFile && (!performanceSnapshotsFileOpen)) {
            try {
                // create a file in /tmp
                monitorSnapshotFileName = Utils.createSlashTmpSlashFileName("monitor", 0.0);
                monitorSnapshotFile = new File(monitorSnapshotFileName);
                // The flag is static and set before the writer is built. Only the first instance
                // in the class loader tries to create the file, and a failed attempt is not
                // retried. On an IOException the error is printed, the writer stays null and
                // writeSnapshotToLogFile skips all file output.
                performanceSnapshotsFileOpen = true;

                // declare a file to write to
                fileWriter = new FileWriter(monitorSnapshotFile.getAbsoluteFile());
                bufferedWriterForThreadCPUSnapshotLogging = new BufferedWriter(fileWriter);
            } catch (IOException e) {
                System.err.println(getLogLinePrefix() +
                               "ERROR in opening the monitoring log file: " + monitorSnapshotFileName);
            }
        }
    }
    
    /**
     * The writeHeaderLinesToLogFile method writes the header information to the
     * log file that includes the start date, data about the architecture,
     * information about the version of ThreadOpt, and the command line options.
     */
    private void writeHeaderLinesToLogFile() {
        if (isTheMonitoringSnapshotLogFileHeaderWritten) {
            // Don't write the header if it is already written
            return;
        }
        try {
            // Write a header for the monitoring log file
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: Zing Thread Performance Monitoring ]\n");
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: StartDate: " +
                    timeMXBean.getUnixTimeOfJVMStartAsDateTimeString() +
                    " ]\n");
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: StartTimeMillis: " +
                    timeMXBean.getUnixTimeOfJVMStartMillis() +
                    " ]\n");
            // Any failure while querying the OS or runtime MXBeans is caught here so the version,
            // option and machine lines still follow. An IOException from the writer in this block
            // is also caught here rather than by the outer handler.
            try {
                OperatingSystemMXBean operatingSystemMXBeanLocal = ManagementFactory.getOperatingSystemMXBean();
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: OSArchitecture: " +
                        operatingSystemMXBeanLocal.getArch() + " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: OSName: " +
                        operatingSystemMXBeanLocal.getName() + " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: OSVersion: " +
                        operatingSystemMXBeanLocal.getVersion() + " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: OSAvailableProcessors: " +
                        operatingSystemMXBeanLocal.getAvailableProcessors() + " ]\n");

                RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: VMVendor: " +
                        runtimeMXBean.getVmVendor() + " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: VMName: " +
                        runtimeMXBean.getVmName() + " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: VMVersion: " +
                        runtimeMXBean.getVmVersion() + " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: VMInputArguments: " +
                        runtimeMXBean.getInputArguments() + " ]\n");
            } catch (Exception e) {
            	System.err.println(getLogLinePrefix() +
                        "ERROR in writing the header for the monitoring log file");
                e.printStackTrace();
            }
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: ThreadOptVersion: "+
	                Version.getVersion() + " ]\n");
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: ThreadOptInterfaceVersion: "+
	                Version.getMajorVersion() + "." +  Version.getMinorVersion() + " ]\n");
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: ThreadOptVersionDate: "+
	                Version.getVersion_Date() + " ]\n");

            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: ThreadOptZingVMCobuildVersion: "+
	                Version.getZVM_Version() + " ]\n");
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: ThreadOptMonitoringCommandLineOptions: "+
                        this.commandLineOptionsForMonitoring + " ]\n");
            
            //
            // Write the threads on the machine to the log file so we have a record of the machine configuration.
            //
            MachineArchitecture machineArchitecture = ThreadOpt.getMachineArchitecture();
            if (machineArchitecture != null) {
                List<Integer> allCPUThreadsList = machineArchitecture.getArrayOfAllCPUThreads();
                if (allCPUThreadsList != null) {
                    bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                            "AllCPUThreadsOnMachine: " + 
                            machineArchitecture.getNumberOfCPUThreads() + " " +
                            allCPUThreadsList +
                            " ]\n");
                }
                List<Integer> allCPUThreadsForLowCPUConsumersList = machineArchitecture.getArrayOfCPUThreadsForLowCPUConsumers();
                if (allCPUThreadsForLowCPUConsumersList != null) {
                    bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                            "CPUThreadsForLowCPUConsumersOnMachine: " +
                            machineArchitecture.getNumberOfCPUThreadsForLowCPUConsumers() + " " +
                            allCPUThreadsForLowCPUConsumersList +
                            " ]\n");
                }
                //
                // Write output about the default starting location for the high CPU app threads.
                //
                List<Integer> allCPUThreadsForHighCPUConsumersList = machineArchitecture.getArrayOfCPUThreadsForHighCPUConsumers();
                if (allCPUThreadsForHighCPUConsumersList != null) {
                    bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                            "CPUThreadsForHighCPUConsumersOnMachine: " +
                            machineArchitecture.getNumberOfCPUThreadsForHighCPUConsumers() + " " +
                            allCPUThreadsForHighCPUConsumersList +
                            " ]\n");
                }
                List<Integer> allCPUCoresForHighCPUConsumersList = machineArchitecture.getArrayOfCPUCoresForHighCPUConsumers();
                if (allCPUCoresForHighCPUConsumersList != null) {
                    bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                            "PhysicalCoresForHighCPUConsumersOnMachine: " +
                            machineArchitecture.getNumberOfCPUCoresForHighCPUConsumers() + " " +
                            allCPUCoresForHighCPUConsumersList +
                            " ]\n");
                }
            }
            //
            // Write output about how the threads are being packed
            //
            if (useCPUMonitoring) {
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                        "ThreadOptThresholdDecisionData: " + 
                        "MonitorCPUTimeUse" +
                        " ]\n");
            } else {
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                        "ThreadOptThresholdDecisionData: " + 
                        "SingleCPUTimeUseSnapshot" +
                        " ]\n");
            }
            ThreadOpt threadOptInstance = ThreadOpt.getInstance();
            if (threadOptInstance != null) {
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                        "CPUThreadsForLowCPUConsumersSpecifiedByUserOption: " +
                        threadOptInstance.getParameterCSVListOfCPUThreadsForLowCPUConsumers() +
                        " ]\n");
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                        "CPUThreadsForHighCPUConsumersSpecifiedByUserOption: "+
                        threadOptInstance.getParameterCSVListOfCPUThreadsForHighCPUConsumers() +
                        " ]\n");
            }
            //
            // Write output about how the threads are being broken into low and high CPU consumers
            //
            bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                    "MonitoringPercentCPUTimeUseThresholdForLowToHigh [" + 
                    mLowToHighPercentCPUTimeUseThresholdDefaultValue +
                    "]: " + 
                    mLowToHighPercentCPUTimeUseThreshold +
                    " ]\n");
            if (threadOptInstance != null) {
                bufferedWriterForThreadCPUSnapshotLogging.write("[ThreadOpt: " +
                        "SingleSnapshotCPUTimeUseThresholdForLowToHigh [" +
                        threadOptInstance.getLowToHighCPUTimeUseThresholdSecsDefaultValue() +
                        "]: " +
                        threadOptInstance.getLowToHighCPUTimeUseThresholdSecs() +
                        " ]\n");
            }
            bufferedWriterForThreadCPUSnapshotLogging.flush();
            // The flag is set only after the whole header has been written and flushed. An
            // IOException part way leaves it false, so the next snapshot writes the header again
            // from the top.
            isTheMonitoringSnapshotLogFileHeaderWritten = true;
        } catch (IOException e) {
        	System.err.println(getLogLinePrefix() +
                               "ERROR in writing to the monitoring log file");
            e.printStackTrace();
        }
    }
    
    private void writeSnapshotToLogFile(
               ProcessThreadsCPUUse processThreadsCPUUse) {
        
        if (savePerformanceSnapshotsToFile && (bufferedWriterForThreadCPUSnapshotLogging != null)) {
            
            // Write the header to the log file before the first line is written
            writeHeaderLinesToLogFile();
            
            try {
                
            	// Post-increment puts a column header before lines 0, 100, 200 and so on. This
            	// keeps each block of 100 snapshot lines readable on its own.
            	if ((numberOfLinesWrittenToMonitoringSnapshotLogFile++ 
            		    % this.numberOfLinesToWriteBetweenHeadersInTheMonitoringSnapshotLogFile) == 0) {
                    bufferedWriterForThreadCPUSnapshotLogging.write(processThreadsCPUUse.logLineHeader());
                }
            	
                bufferedWriterForThreadCPUSnapshotLogging.write(processThreadsCPUUse.toLogLine());
                bufferedWriterForThreadCPUSnapshotLogging.flush();
                
                // Periodically write the thread ID to thread name mapping. The
                // elapsed time is measured in seconds since the JVM start time.
                double secondsSinceTheJVMStartTimeSec = timeMXBean.getElapsedTimeSinceJVMStartSec();
                double elapsedSecondsSincePreviousThreadIDPrintSec =
                        secondsSinceTheJVMStartTimeSec - timeOfPreviousPrintingThreadIDToThreadNameSec;
                
                // With montibwtn given, the mapping is written only when
                // printThreadIDAndNameToSnapshotLogFile is true. Without it, the growing interval
                // alone decides and that flag is not consulted. Both tests use strict greater-than
                // against seconds since JVM start.
                if ( 	  (printThreadIDAndNameToSnapshotLogFile && 
                		           monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLine &&
                         	       (elapsedSecondsSincePreviousThreadIDPrintSec > this.monitoringTimeIntervalBetweenWritingThreadsNamesSecs)
                		  ) 
                		|| 
                		  (!monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLine &&
		               	 (elapsedSecondsSincePreviousThreadIDPrintSec > intervalBetweenPrintingThreadIDToThreadNameSec)
                		  ) 
                	) {                       		
                	// The self-managed interval steps 60 → 240 → 300 → 600 seconds, one step per
                	// write, then stays at 600. With 60-second snapshots the mapping appears often
                	// early in the run and rarely later.
                	if (!this.monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLine) {
                		if (this.intervalBetweenPrintingThreadIDToThreadNameSec <= 60.0) {
                			intervalBetweenPrintingThreadIDToThreadNameSec = 240;
                		} else if (this.intervalBetweenPrintingThreadIDToThreadNameSec <= 240.0) {
                			intervalBetweenPrintingThreadIDToThreadNameSec = 300;
                		} else if (this.intervalBetweenPrintingThreadIDToThreadNameSec <= 300.0) {
                			intervalBetweenPrintingThreadIDToThreadNameSec = 600;
                		}
                		
                	}
                    // We write to the snapshot log file the mapping of thread ID to
                    // the thread name. We get the map and create the
                	// string buffer.
                	Map<Integer, String> javaProcessThreadNamesLocal = processThreads.getJavaProcessThreadNames();
                    String newLineString = "\n";
                    StringBuffer toThreadOptFormatJavaThreadNamesStringBuffer = new StringBuffer();
                                    
                    toThreadOptFormatJavaThreadNamesStringBuffer.append(newLineString);
                    for (Map.Entry<Integer, String> mapEntry : javaProcessThreadNamesLocal.entrySet()) {
                        Integer threadID    = mapEntry.getKey();
                        String  threadName  = mapEntry.getValue();
                        // A null or empty name is replaced, so every entry is exactly two lines,
                        // the id then the name, which keeps the block parseable.
                        if (threadName == null || threadName.length() == 0) {
                            threadName = "thread-name-not-found-" + threadID;
                        }
                        toThreadOptFormatJavaThreadNamesStringBuffer.append(threadID);
                        toThreadOptFormatJavaThreadNamesStringBuffer.append(newLineString);
                        toThreadOptFormatJavaThreadNamesStringBuffer.append(threadName);
                        toThreadOptFormatJavaThreadNamesStringBuffer.append(newLineString);
                    }
                    
                    long    currentTimeMillis   = System.currentTimeMillis();
                    numberOfThreadIDAndThreadNameLines++;
                    // The record carries a running count, milliseconds since JVM start and
                    // wall-clock milliseconds, followed by the id/name pairs.
                    bufferedWriterForThreadCPUSnapshotLogging.write("[" + 
                            "ThreadOptPTNAME: " +
                            numberOfThreadIDAndThreadNameLines + " " +
                            (currentTimeMillis - timeMXBean.getUnixTimeOfJVMStartMillis()) + " " +
                            currentTimeMillis + " " +
                            toThreadOptFormatJavaThreadNamesStringBuffer.toString() +
                            " ]\n");
                    timeOfPreviousPrintingThreadIDToThreadNameSec = secondsSinceTheJVMStartTimeSec;
                }
                // Check the interval between writing out the process thread to CPU
                // affinity settings for application threads.
                double currentTimeOfJVM =timeMXBean.getElapsedTimeSinceJVMStartSec();
                double elapsedSecondsSincePreviousThreadsThreadCPUAffinityPrintSec = currentTimeOfJVM -timeOfPreviousPrintingThreadsThreadCPUAffinity;
                // Strictly more than the configured seconds, 300 by default, since the last
                // affinity write, measured in JVM elapsed seconds.
                // With no ThreadOpt running (e.g. this class's own main) there is no affinity data to write.
                if (  elapsedSecondsSincePreviousThreadsThreadCPUAffinityPrintSec > this.monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecs
                		&& ThreadOpt.getInstance() != null) {
                	ThreadOpt.getInstance().printProcessThreadToCPUThreads(bufferedWriterForThreadCPUSnapshotLogging);
                    timeOfPreviousPrintingThreadsThreadCPUAffinity = currentTimeOfJVM;
               }
                
                
            } catch (IOException e) {
            	System.err.println(getLogLinePrefix() +
                               "ERROR in writing to the monitoring log file");
                e.printStackTrace();
            }
        }
    }

    
    private void processOptions(String optionString) {
        
        String[] optionArray = null;
        if ((optionString != null) && (optionString.length() > 0)) {
            // Tokens are separated by whitespace or '%', so "moncpuuse%montibs=30" yields two
            // options. Leading whitespace yields an empty first token, which matches no option. A
            // null or empty string passes a null array on.
            optionArray = optionString.split("\\s+|%");
        }
        processOptions(optionArray);
    }
    
    private void processOptions(String[] optionArray) {
        
        boolean displayOptionApplied        = false;
        CommandLineOptions commandLineOptionsInstance = CommandLineOptions.getInstance();

        // The command-line options singleton is initialised only by its first caller, so a later
        // different array does not replace the recorded set.
        if (!commandLineOptionsInstance.isCommandLineOptionsInitialized()) {
            commandLineOptionsInstance.initializeCommandLineOptions(optionArray);
        }

        if ((optionArray != null) && (optionArray.length > 0)) {
            // copy the commands to the local string
            StringBuffer commandLineOptionStringBuffer = new StringBuffer();
            for( int i = 0; i < optionArray.length; i++) {
                commandLineOptionStringBuffer.append(optionArray[i]);
                commandLineOptionStringBuffer.append(" ");
            }
            this.commandLineOptionsForMonitoring = commandLineOptionStringBuffer.toString();
            // Search for the standard options
            for (int i = 0; i < optionArray.length; i++) {
                // Option names are matched lowercased, but the boolean values for
                // monwritethreadnamestoperfdata and usethreadnames are taken from the original
                // token, while verbose= takes its value lowercased.
                final String optionAsLower = optionArray[i].toLowerCase();
                // String.matches tests the whole token, so "^moncpuuse" accepts only the exact
                // word and "^v" never catches "vmon", "vp" or "vtn". The order of the branches
                // below therefore does not decide which flag wins. Tokens are lowercased before
                // matching, so option names are case-insensitive.
                if (optionAsLower.matches("^moncpuuse")) {
                    this.useCPUMonitoring = true;
                    commandLineOptionsInstance.
                               processedOption(optionAsLower);
                } else if (optionAsLower.matches("^monsaveperfdata")) {
                    this.savePerformanceSnapshotsToFile = true;
                    commandLineOptionsInstance.
                    processedOption(optionAsLower);
                } else if (optionAsLower.matches(
                		"^monwritethreadnamestoperfdata=.*")) {
                    this.printThreadIDAndNameToSnapshotLogFile = 
                    		commandLineOptionsInstance.
                            checkBooleanValue(optionAsLower,
                                              optionArray[i].substring(
                               "monwritethreadnamestoperfdata=".length()));
                } else if (optionAsLower.matches("^usethreadnames=.*")) {
                    this.useThreadNames = 
                      commandLineOptionsInstance.checkBooleanValue(
                          optionAsLower,
                          optionArray[i].substring(
                               "usethreadnames=".length()));
                } else if (optionAsLower.matches("^monpercentcputimeusethresh=\\d+")) {
                    // The pattern allows only digits, so a parse failure here means a number too
                    // large for int. It is reported as non-numeric.
                    try {
                        Integer lowToHighPercentCPUTimeUseThresholdAsInteger =
                                Integer.parseInt(optionArray[i]
                                        .substring("monpercentcputimeusethresh=".length()));
                        if (lowToHighPercentCPUTimeUseThresholdAsInteger < 0) {
                            commandLineOptionsInstance
                                    .processedOptionHasError(optionAsLower,
                                                             "Value must be greater than or equal to zero");
                        } else {
                            // This path accepts 0, unlike setLowToHighPercentCPUTimeUseThreshold,
                            // which rejects values below 1. With 0 the seconds threshold becomes
                            // 0, so every thread whose use did not fall is classed high.
                            this.mLowToHighPercentCPUTimeUseThreshold = lowToHighPercentCPUTimeUseThresholdAsInteger
                                    .intValue();
                            commandLineOptionsInstance
                                    .processedOption(optionAsLower);
                        }
                    } catch (Exception e) {
                        commandLineOptionsInstance
                                .processedOptionHasError(
                                                         optionAsLower,
                                                         "Non-numeric value found: >"
                                                         + optionAsLower
                                                                 .substring(
                                                                            "monpercentcputimeusethresh=".length())
                                                         + "<");
                    }
                } else if (optionAsLower.matches("^montibs=\\d+")  ) {
                    try {
                        Integer numberOfSecondsBetweenEachThreadPackingAdjustment = 
                                Integer.parseInt(optionArray[i]
                                        .substring("montibs=".length())); 
                        if (!((numberOfSecondsBetweenEachThreadPackingAdjustment == null) ||
                        		(numberOfSecondsBetweenEachThreadPackingAdjustment < 1)) ) {
	                            // Both the live value and the MXBeans copy are set, so run() does
	                            // not overwrite the option with the field's default on its first
	                            // tick.
	                            this.monitoringTimeIntervalBetweenSnapshotsSecs = 
	                                    numberOfSecondsBetweenEachThreadPackingAdjustment.intValue();
	                            this.monitoringTimeIntervalBetweenSnapshotsSecsMXBeans = 
	                                    this.monitoringTimeIntervalBetweenSnapshotsSecs;
	                            commandLineOptionsInstance.processedOption(optionAsLower);
                        } else {
                        	commandLineOptionsInstance.
                            processedOptionHasError(optionAsLower, 
                            		      "Invalid value for montibs (monitoring's time interval between snapshots): " 
                            	            + numberOfSecondsBetweenEachThreadPackingAdjustment + " Value must be greater than or equal to 1.");
                        }
                    } catch  (Exception e) {
                        commandLineOptionsInstance.
                            processedOptionHasError(optionAsLower, "Non-numeric value found: >"
                                                    + optionAsLower.substring( 
                                                            "montibs=".length()) + "<");
                    }
                } else if (optionAsLower.matches("^montibwtn=\\d+")  ) {
                    try {
                        Integer numberOfSecondsBetweenEachThreadIDPrint = 
                                Integer.parseInt(optionArray[i]
                                        .substring("montibwtn=".length())); 
                        if (!((numberOfSecondsBetweenEachThreadIDPrint == null) ||
                        		(numberOfSecondsBetweenEachThreadIDPrint < 10)) ) {
	                            this.monitoringTimeIntervalBetweenWritingThreadsNamesSecs = 
	                                    numberOfSecondsBetweenEachThreadIDPrint.intValue();
	                            // Giving montibwtn switches the thread-name output from the
	                            // growing 60 → 600 second schedule to this fixed interval.
	                            this.monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLine = true;
	                            commandLineOptionsInstance.processedOption(optionAsLower);
                        } else {
                        	commandLineOptionsInstance.
                            processedOptionHasError(optionAsLower, 
                            		      "Invalid value for montibwtn (monitoring's time interval between writing threads' names): " 
                            	            + optionArray[i].substring(
                                                    "montibwtn=".length()) 
                            	            + " Value must be greater than or equal to 10.");
                        }
                    } catch  (Exception e) {
                        commandLineOptionsInstance.
                            processedOptionHasError(optionAsLower, "Non-numeric value found: >"
                                                    + optionAsLower.substring( 
                                                            "montibwtn=".length()) + "<");
                    }
                } else if (optionAsLower.matches("^montibwttca=\\d+")  ) {
                    try {
                        Integer numberOfSecondsBetweenEachThreadToThreadCPUAffinityPrint = 
                                Integer.parseInt(optionArray[i]
                                        .substring("montibwttca=".length())); 
                        if (!((numberOfSecondsBetweenEachThreadToThreadCPUAffinityPrint == null) ||
                        		(numberOfSecondsBetweenEachThreadToThreadCPUAffinityPrint < 10)) ) {
                        	this.monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecs = 
                        			numberOfSecondsBetweenEachThreadToThreadCPUAffinityPrint.intValue();
	                       commandLineOptionsInstance.processedOption(optionAsLower);
	                } else {
                        	commandLineOptionsInstance.
                            processedOptionHasError(optionAsLower, 
                            		      "Invalid value for montibwttca (monitoring's time interval between writing threads' thread CPU affinity): " 
                            	            + optionArray[i].substring(
                            	            		"montibwttca=".length()) 
                            	            + " Value must be greater than or equal to 10.");
                        }
                    } catch  (Exception e) {
                        commandLineOptionsInstance.processedOptionHasError(
                        		optionAsLower, "Non-numeric value found: >"
                                                    + optionAsLower.substring( 
                                                            "montibwttca=".length()) + "<");
                    }
                } else if (optionAsLower.matches("^moncpuhistsize=\\d+")  ) {
                    try {
                        Integer numberOfHistoricalThreadCPUSnapshotsToSave = 
                                Integer.parseInt(optionArray[i]
                                        .substring("moncpuhistsize=".length())); 
                        if (!((numberOfHistoricalThreadCPUSnapshotsToSave == null) ||
                        		(numberOfHistoricalThreadCPUSnapshotsToSave < 2)) ) {
                            this.historicalThreadCPUDataNumberOfElements = numberOfHistoricalThreadCPUSnapshotsToSave.intValue();
                            historicalThreadCPUData = new ArrayBlockingQueue<ProcessThreadsCPUUse>(this.historicalThreadCPUDataNumberOfElements);
                            commandLineOptionsInstance.processedOption(optionAsLower);
                        } else {
                        	commandLineOptionsInstance.
                            processedOptionHasError(optionAsLower, 
                            		      "Invalid value for monCPUHistSize: " 
                            	            + numberOfHistoricalThreadCPUSnapshotsToSave + " Value must be greater than or equal to 2.");
                        }
                    } catch  (Exception e) {
                        commandLineOptionsInstance.processedOptionHasError(
                        		optionAsLower, "Non-numeric value found: >"
                                                    + optionAsLower.substring( 
                                                     "moncpuhistsize=".length()) + "<");
                    }
                } else if (optionAsLower.matches("^mondelaytodate=.*")) {
                    // All three delay options assign the same field, so the last one on the
                    // command line wins.
                    this.monitoringDelayStartTimeMS =
                    		commandLineOptionsInstance.
                               dateAndTimeToMilliseconds(optionAsLower,
                                            optionAsLower.substring(
                                            "mondelaytodate=".length()));
                } else if (optionAsLower.matches("^mondelayhms=.*")) {
                    this.monitoringDelayStartTimeMS =
                    		commandLineOptionsInstance.
                    		   hoursMinutesSecondsToMilliseconds(optionAsLower,
                                            optionAsLower.substring(
                                                    "mondelayhms=".length()));
                } else if (optionAsLower.matches("^mondelaysecs=.*")) {
                    this.monitoringDelayStartTimeMS =
                    		commandLineOptionsInstance.
                    		   stringFloatInSecondsToMilliseconds(optionAsLower,
                            		   optionAsLower.substring(
                            		   "mondelaysecs=".length()));
                } else if (optionAsLower.matches("^voc")) {
                    this.verboseOptionsCheck = true;
                    commandLineOptionsInstance.
                       processedOption(optionAsLower);
                } else if (optionAsLower.matches("^vtn")) {
                    this.verboseThreadName = true;
                    commandLineOptionsInstance.
                       processedOption(optionAsLower);
                
                } else if (optionAsLower.matches("^vdt")) {
                    this.verboseDisplayThreads = true;
                    commandLineOptionsInstance.
                              processedOption(optionAsLower);

                } else if (optionAsLower.matches("^verbose=.*")) {
                    this.verboseOn = commandLineOptionsInstance.checkBooleanValue(
                                                optionAsLower,
                                                optionAsLower.substring(
                                                "verbose=".length()));
                } else if (optionAsLower.matches("^v")) {
                    this.verbose = true;
                    commandLineOptionsInstance.
                               processedOption(optionAsLower);
                } else if (optionAsLower.matches("^vmon")) {
                    this.verboseMonitoring = true;
                    commandLineOptionsInstance.
                       processedOption(optionAsLower);
                } else if (optionAsLower.matches("^vp")) {
                    this.verboseProgress = true;
                    commandLineOptionsInstance.
                       processedOption(optionAsLower);                    
                } else if (optionAsLower.matches("^vprogress")) {
                    this.verboseProgress = true;
                    commandLineOptionsInstance.
                        processedOption(optionAsLower);                    
                } else if (optionAsLower.matches("^log")) {
                    this.log = true;
                    commandLineOptionsInstance.
                        processedOption(optionAsLower);
                }

                // The echo is checked after each option is applied, so options before the one that
                // turns verbose on are not echoed.
                if (verboseOn || verbose) {
                    if (displayOptionApplied == false) {
                        displayOptionApplied = true;
                        System.out.println(getLogLinePrefix() +
                                     "Process MonitorProcessCPUUse options");
                    }
                    System.out.println(getLogLinePrefix() +
                                     "Option to ThreadOpt (MP): " + i + " = "
                                     + optionArray[i]);
                }
            }
        }

        // Either verbose form also forces progress messages on.
        if (this.verboseOn || this.verbose) {
            this.verboseProgress = true;
        }

        if (this.verboseOn || this.verbose) {
            final String verboseOutputPrefix = getLogLinePrefix() + 
                      "Options and internal variables settings: ";
            final String defaultLabelPrefix = " [";
            final String defaultLabelSuffix = "] ";
            System.out.println(verboseOutputPrefix +
                               "Verbose" +
                               defaultLabelPrefix + this.verboseDefaultValue +
                               defaultLabelSuffix + "(v): " +
                               this.verbose);
            System.out.println(verboseOutputPrefix +
                                "Verbose for monitoring" +
                                defaultLabelPrefix + this.verboseDefaultValue +
                                defaultLabelSuffix + "(vmon): " +
                                this.verboseMonitoring);
            if (verboseOptionsCheck) {
                System.out.println(verboseOutputPrefix +
                               "Logging on" +
                               defaultLabelPrefix + this.logDefaultValue +
                               defaultLabelSuffix + "(log): " +
                               this.log);
            }
            System.out.println(verboseOutputPrefix +
                               "Use application thread CPU use monitoring to make affinity decisions"  +
                               defaultLabelPrefix + this.useCPUMonitoringDefaultValue +
                               defaultLabelSuffix + "(moncpuuse): " +
                               this.useCPUMonitoring);
            System.out.println(verboseOutputPrefix +
                               "Monitoring: delay start time" +
                               defaultLabelPrefix + this.monitoringDelayStartTimeMSDefaultValue / 1000.0F +
                               defaultLabelSuffix + "seconds (mondelaysecs=<float>): " +
                               ((float) this.monitoringDelayStartTimeMS)/1000);
            System.out.println(verboseOutputPrefix +
                               "Monitoring: time interval between iterations" +
                               defaultLabelPrefix + this.monitoringTimeIntervalBetweenSnapshotsSecsDefaultValue +
                               defaultLabelSuffix + "seconds (montibs=<int>): " +
                               this.monitoringTimeIntervalBetweenSnapshotsSecs);
            System.out.println(verboseOutputPrefix +
                    "Monitoring: time interval between writing threads' names on command line?" +
                    defaultLabelPrefix + this.monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLineDefaultValue +
                    defaultLabelSuffix + "(montibwtn=<int>): " +
                    this.monitoringTimeIntervalBetweenWritingThreadsNamesSecsSetOnCommandLine);
            System.out.println(verboseOutputPrefix +
                    "Monitoring: time interval between writing threads' names " +
                    "(valid only if on command line)" +
                    defaultLabelPrefix + this.monitoringTimeIntervalBetweenWritingThreadsNamesSecsDefaultValue +
                    defaultLabelSuffix + "seconds (montibwtn=<int>): " +
                    this.monitoringTimeIntervalBetweenWritingThreadsNamesSecs);
            System.out.println(verboseOutputPrefix +
                    "Monitoring: time interval between writing application threads' thread CPU affinity settings" +
                    defaultLabelPrefix + this.monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecsDefaultValue +
                    defaultLabelSuffix + "seconds (montibwttca=<int>): " +
                    this.monitoringTimeIntervalBetweenWritingThreadsThreadCPUAffinitySecs);
            System.out.println(verboseOutputPrefix +
                               "Monitoring: CPU time percent use threshold for low to high CPU use" +
                               defaultLabelPrefix + this.mLowToHighPercentCPUTimeUseThresholdDefaultValue +
                               defaultLabelSuffix + "percent of CPU time (monPercentCPUTimeUseThresh=<int>): " +
                               this.mLowToHighPercentCPUTimeUseThreshold);
            System.out.println(verboseOutputPrefix +
                               "Monitoring: Number of historical snapshots to save and access for analysis" +
                               defaultLabelPrefix + this.historicalThreadCPUDataNumberOfElementsDefaultValue +
                               defaultLabelSuffix + "(moncpuhistsize=<int>): " +
                               this.historicalThreadCPUDataNumberOfElements);
            System.out.println(verboseOutputPrefix +
                                "Monitoring: Save the performance snapshots to a file" +
                                defaultLabelPrefix +
                                this.savePerformanceSnapshotsToFileDefaultValue + defaultLabelSuffix +
                               "(monsaveperfdata): " +
                                this.savePerformanceSnapshotsToFile);
        }
    }

    /**
     * bufferedWriterForThreadCPUSnapshotLogging is a class member
     * variable initialized in the initializeApplicationThreadCPUTimeUseLogging
     * method.
     */
    boolean firstTime = true;
    BufferedWriter bufferedWriterForThreadCPUSnapshotLogging = null;

    /**
     * The run method enters a forever loop starting after an initial delay
     * and, every monitoring time interval:
     * <ul>
     * <li>collects the most recent application thread CPU use time snapshot</li>
     * <li>places the a ProcessThreadsCPUUse object in a historical data
     * structure.</li>
     * </ul>
     */

    @Override
    public void run() {

        if (this.monitoringTimeIntervalBetweenSnapshotsSecs < 1) {
            this.monitoringTimeIntervalBetweenSnapshotsSecs = 1;
        }
        if (this.historicalThreadCPUDataNumberOfElements < 2) {
            this.historicalThreadCPUDataNumberOfElements = 2;
        }
        this.monitoringTimeIntervalBetweenSnapshotsSecsMXBeans = this.monitoringTimeIntervalBetweenSnapshotsSecs;
        this.historicalThreadCPUDataNumberOfElementsMXBeans = this.historicalThreadCPUDataNumberOfElements;

        // Starting the counter at the full interval makes the first snapshot come right after the
        // start delay. skipFirstPerformanceSnapshot instead delays it by one whole interval.
        long secondsSinceLastSnapshot = this.monitoringTimeIntervalBetweenSnapshotsSecs;
        if (this.skipFirstPerformanceSnapshot) {
            secondsSinceLastSnapshot = 0L;
        }

        // create the snapshot log file if requested
        this.initializeApplicationThreadCPUTimeUseLogging();
        
        // Work is done only when this thread runs as a daemon, as main() sets it up. The start
        // delay is applied once, guarded by firstTime.
        while (true) {
            // Only a daemon thread collects the thread information.
            if (Thread.currentThread().isDaemon()) {            	
                if (firstTime == true){
	            	if (this.verboseProgress) {
	            		System.out.println(getLogLinePrefix() +
	                            "Starting thread to monitor each thread's CPU consumption after " +
	                            monitoringDelayStartTimeMS + " milliseconds.");
	            	}
	                try {
	                    // An interrupt here ends the start delay early, and monitoring begins at
	                    // once. Interrupts are logged and never stop the loop.
	                    Thread.sleep(monitoringDelayStartTimeMS);
	                } catch (InterruptedException e) {
	                	System.out.println(getLogLinePrefix() +
                            "MonitorProcessCPUUse: Sleep interrupted.");
	                }
	                firstTime = false;
                }
                // get the values from the MXBeans and save them locally to minimize MXBeans access.
                this.monitoringTimeIntervalBetweenSnapshotsSecs = this.monitoringTimeIntervalBetweenSnapshotsSecsMXBeans;
                this.updateHistoricalThreadCPUDataStructures();

                if (secondsSinceLastSnapshot >= this.monitoringTimeIntervalBetweenSnapshotsSecs) {
                    secondsSinceLastSnapshot = 0L;
                    ProcessThreadsCPUUse snapShot = processThreads.collectThreadCPUUseInfo();
                    addAMeasurement(snapShot);
                    writeSnapshotToLogFile(snapShot);                                       
                }
                // The counter advances once per one-second sleep. Collection and logging time is
                // added on top, so real spacing between snapshots is at least the interval. For
                // example, 60 seconds plus the time each collection takes.
                secondsSinceLastSnapshot++;
                try {
                    Thread.sleep(1000);
                } catch (java.lang.InterruptedException e) {
                	System.out.println(getLogLinePrefix() +
                                     "MonitorProcessCPUUse: Sleep interrupted.");
                }
            }
        }
    }

    protected void finalize() throws Throwable {
        try {
            if (bufferedWriterForThreadCPUSnapshotLogging != null) {
                bufferedWriterForThreadCPUSnapshotLogging.flush();
                bufferedWriterForThreadCPUSnapshotLogging.close();
            }

        } catch (IOException e) {
            return;
        } finally {
            super.finalize();
        }

    }

    /**
     * Do not use this constructor, used the one accepting parameters.
     */
    private MonitorProcessCPUUse() {
        // Only the public constructor is meant to be used; reaching this one ends the process with
        // status 1.
        System.err.println("[MonitorProcessCPUUse] " + System.currentTimeMillis() + "ERROR: " +
                "MonitorProcessCPUUse should never execute this private parameterless constructor");
        System.err.println("[MonitorProcessCPUUse] " + System.currentTimeMillis() + "ERROR: Process exiting");
        System.exit(1);
    }
    
    /**
     * The constructor processes the options, creates the ProcessThreads object
     * used to collect the application thread CPU use data and registers the
     * ThreadOptMonitoring MXBean.
     * 
     * @param optionString
     *            The option string for monitoring and for the ProcessThreads object.
     */
    public MonitorProcessCPUUse(String optionString) {
    	// The instance is published first so getInstance() works for code reached during
    	// construction.
    	thisMonitorProcessCPUUseInstance = this;
        // This is assigned before processOptions so option messages carry the elapsed-time prefix.
        timeMXBean = TimeMXBeanImpl.getInstance();
        // Processing the command line options requires timeMXBean for printing
        // the log line prefix.
        processOptions(optionString);
        // ProcessThreads receives the same option string and parses its own options from it.
        processThreads = new ProcessThreads(optionString);
        if (processThreads == null) {
        	System.err.println(getLogLinePrefix() +
                    "ERROR: MonitorProcessCPUUse: Object creation error.");
        }
       // Register the ThreadOpt MXBean for monitoring within ThreadOpt
        try {
            // A registration failure, such as the name already being registered, is only logged,
            // and the object is still usable for monitoring.
            ManagementFactory.getPlatformMBeanServer().registerMBean(
	        		  ThreadOptMonitoringMXBeanImpl.getInstance(), 
	                 ThreadOptMonitoringMXBeanImpl.getObjectName());
        } catch (Exception e) {
        	System.err.println(getLogLinePrefix() +
                                     "ERROR in registration of the ThreadOptMonitoringMXBean");
            e.printStackTrace();
        }

   }
    
    /**
     * Test harness: starts the monitoring thread as a daemon and then prints
     * the low and high CPU consuming application threads every 20 seconds.
     */
    public static void main(String[] arg) {
        
         String optionString = "";
         if ((arg != null) && (arg.length > 0) && (arg[0] != null)) {
             optionString = arg[0];
         }
         System.out.println("[MonitorProcessCPUUse] " + System.currentTimeMillis()+ " In main() with arguments: " + optionString);
         MonitorProcessCPUUse monitorProcessCPUuse = null;
         try {
             monitorProcessCPUuse = new MonitorProcessCPUUse(optionString);
             monitorProcessCPUuse.setName("ZingThreadOpt-Monitoring");
             monitorProcessCPUuse.setDaemon(true);
             monitorProcessCPUuse.start();
         } catch (Exception e) {
             System.err.println("MonitorProcessCPUUse: ERROR in initialization of MonitorProcessCPUUse object");
             e.printStackTrace();
             System.exit(1);
         }
         //
         // Loop forever, printing the low and high CPU categories every 20 seconds.
         //
         int elapsedTimeSeconds = 20;
         do {
             System.out.println
                 ("[MonitorProcessCPUUse] " + System.currentTimeMillis() +
                       " Process's main thread is running " +
                       "(process is alive message repeated every " +
                       elapsedTimeSeconds +
                       " seconds)");
             // The lists are recreated every pass because the construction method only appends.
             // The first passes print empty lists until the 12-second default start delay has
             // elapsed and a snapshot exists.
             ArrayList<Integer> lowCPUUseList = new ArrayList<Integer>();
             ArrayList<Integer> highCPUUseList = new ArrayList<Integer>();
             monitorProcessCPUuse.constructListsOfLowCPUAndHighCPUConsumingAppThreads(lowCPUUseList, highCPUUseList);
             System.out.println
             ("[MonitorProcessCPUUse] " + System.currentTimeMillis() +
                   " main: low and high CPU consumption app threads");
             System.out.println
             ("[MonitorProcessCPUUse] " + System.currentTimeMillis() +
                                          "  Low: " + lowCPUUseList);
             System.out.println
             ("[MonitorProcessCPUUse] " + System.currentTimeMillis() +
                                          "  High: " + highCPUUseList);
             try {
                 // The report repeats every 20 seconds, independent of the snapshot interval, so
                 // consecutive reports may use the same snapshots.
                 Thread.sleep(elapsedTimeSeconds  * 1000);
             } catch (InterruptedException e) {
             }
         } while (true);
     }

}
