package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.CPUThreadSet;
import com.lanmeno.threadopt.mxbeans.ProcessThreadAffinityStatisticsMBean;
import com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean;
import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ThreadOpt  extends Thread {

	/**
	 * 
	 * Sets thread affinity to CPU threads for Java applications running on Azul Zing Virtual Machine
	 * 
	 * Uses low-level system commands (taskset) to set thread affinities
	 * 
	 * Uses specified criteria to partition application threads as either using small amount or large 
	 * amount of CPU Time 
	 * 
	 */
	
	
	// Debug and helper variables
	private final boolean verboseOnDefaultValue = false;
	/**
	 * The *DefaultValue fields initialise the working fields below and are shown in brackets in
	 * the verbose options listing.
	 */
	private final boolean verboseDefaultValue = false;
	private final boolean verboseCommandDefaultValue = false;
	private final boolean verboseDisplayThreadsDefaultValue = false;
	private final boolean verboseThreadNameDefaultValue = false;
	private final boolean verboseOptionsCheckDefaultValue = false;
	private final boolean verboseProgressDefaultValue = false;
	private final boolean debugDefaultValue = false;
	private final boolean logDefaultValue = false;
	private final boolean printDetailedInfoDefaultValue = false;

	// Operation behavior variables
	private final boolean repeatOnCommandLineDefaultValue = false;
	private final boolean testInitializationDefaultValue = false;
	private final boolean useThreadNamesDefaultValue = true;
	private final boolean useThreadNamesSetDefaultValue = false;
	private final boolean useCPUMonitoringDefaultValue = false;
	private final boolean assignAffinityPerPhysicalCoreDefaultValue = false;
	private final boolean assignAffinityPerCPUThreadDefaultValue = false;
	private final boolean assignAffinityPerCPUThreadsOnPhysicalCoreDefaultValue = false;
	private final boolean skipFirstAffinitySettingDefaultValue = false;
	private final long delayStartTimeMSDefaultValue = 12000; // 12 seconds
	
	private final int timeIntervalBetweenAffinitySettingsSecsDefaultValue = 60;
	private final int numberOfIterationsDefaultValue = 1;
	private final int lowToHighCPUUseThresholdSecsDefaultValue = 20;
	
	// Debug and helper variables
	private boolean verboseOn = verboseOnDefaultValue;
	private boolean verbose = verboseDefaultValue;
	private boolean verboseCommand = verboseCommandDefaultValue;
	private boolean verboseDisplayThreads = verboseDisplayThreadsDefaultValue;
	private boolean verboseThreadName = verboseThreadNameDefaultValue;
	private boolean verboseOptionsCheck = verboseOptionsCheckDefaultValue;
	private boolean verboseProgress = verboseProgressDefaultValue;
	private boolean debug = debugDefaultValue;
	private boolean log = logDefaultValue;
	private boolean printDetailedInfo = printDetailedInfoDefaultValue;
	public boolean verboseProgress() { return verboseProgress; }	

	// Operation behavior variables
	private boolean repeatOnCommandLine = repeatOnCommandLineDefaultValue;
	private boolean testInitialization = testInitializationDefaultValue;
	private boolean useThreadNames = useThreadNamesDefaultValue;
	private boolean useThreadNamesSet = useThreadNamesSetDefaultValue;
	private boolean useCPUMonitoring = useCPUMonitoringDefaultValue;
	private boolean assignAffinityPerPhysicalCore = assignAffinityPerPhysicalCoreDefaultValue;
	private boolean assignAffinityPerCPUThread = assignAffinityPerCPUThreadDefaultValue;
	private boolean assignAffinityPerCPUThreadsOnPhysicalCore = assignAffinityPerCPUThreadsOnPhysicalCoreDefaultValue;
	private boolean skipFirstAffinitySetting = skipFirstAffinitySettingDefaultValue;
	/**
	 * 12000 ms is 12 seconds before the first affinity pass.
	 */
	private long delayStartTimeMS = delayStartTimeMSDefaultValue;
	
	private int timeIntervalBetweenAffinitySettingsSecs = timeIntervalBetweenAffinitySettingsSecsDefaultValue;
	private int numberOfIterations = numberOfIterationsDefaultValue;
	private int lowToHighCPUUseThresholdSecs = lowToHighCPUUseThresholdSecsDefaultValue;
	
	// Control and helper variables
	static private ThreadOpt thisThreadOptInstance = null;
	private boolean printDelayStartMessageDefaultValue = true;
	private boolean printDelayStartMessage = printDelayStartMessageDefaultValue;
	private boolean listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided = false;
	private boolean listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided = false;
	// Helper variables
	private boolean doThreadAffinitySettingsNow = false; // Set to true by MXBeans interface to inform main loop to call doThreadAffinitySetting
	/* setAffinityToAllCPUThreads usage: initialized as false, in which case low CPU use application threads are affinitized
	* to the low set of CPU threads and high CPU use application threads to the high set (or one by one per CPU thread,
	* per core or per CPU threads on one core).
	* The MXBeans operation setAffinitySetToAllCPUThreadsForEveryApplicationThread(boolean) sets setAffinityToAllCPUThreadsMXBeans
	* and the flag doThreadAffinitySettingsNow; the main loop in run then copies setAffinityToAllCPUThreadsMXBeans into
	* setAffinityToAllCPUThreads. When true, every application thread is affinitized to all CPU threads.
	*/
	private boolean setAffinityToAllCPUThreads = false;
	private boolean setAffinityToAllCPUThreadsMXBeans = false;
	private String logfile = "";
	private String threadRegExpLow = "";
	private String threadRegExpHigh = "";
	private	String threadRegExpLowMXBean = "";	// Contains the value of the regular expression that will be used to evaluate application threads' names and force them to low CPU time set
	private	String threadRegExpHighMXBean = "";	// Contains the value of the regular expression that will be used to evaluate application threads' names and force them to high CPU time set
	private int originalNumberOfIterations = 0;

	private String parameterCSVListOfCPUThreadsForLowCPUConsumers = "";
	private String parameterCSVListOfCPUThreadsForHighCPUConsumers = "";
	private List<Integer> parameterArrayListOfCPUThreadsForLowCPUConsumers = null;
	private List<Integer> parameterArrayListOfCPUThreadsForHighCPUConsumers = null;
	static private MachineArchitecture machineArchitecture = null;
	static MachineArchitecture getMachineArchitecture() { return machineArchitecture; }
	
	private ProcessThreads processThreads = null;
	private MonitorProcessCPUUse monitorProcessCPUUse = null;
	public String getParameterCSVListOfCPUThreadsForLowCPUConsumers() { return parameterCSVListOfCPUThreadsForLowCPUConsumers; }
	public String getParameterCSVListOfCPUThreadsForHighCPUConsumers() { return parameterCSVListOfCPUThreadsForHighCPUConsumers; }
	private	Map<Integer, ProcessThreadsOnCPUThreads> threadIDOnCPUThreadSets = new TreeMap<Integer, ProcessThreadsOnCPUThreads>(); // Set by setThreadAffinities
	private	 TimeMXBean timeMXBean = null;
	
	private String getLogLinePrefix() {
		
		// timeMXBean is null until the constructor sets it, and then the prefix has no elapsed
		// time.
		if (timeMXBean != null) {
			return timeMXBean.getElapsedTimeSinceJVMStartSecStr() + " [ThreadOpt] ";
		}
		else {
			return "[ThreadOpt] ";
		}
	}
	
	/**
	 * Counts of application threads per CPU thread set for one affinity pass. A new object is
	 * filled in each pass and then swapped in whole.
	 */
	public class CPUThreadSetRunning {

		private int _notRunning = 0;
		private int _lowCPUConsumerCPUThreads = 0;
		private int _highCPUConsumerCPUThreads = 0;
		private int _allCPUThreads = 0;
		
		public int getNotRunning() { return _notRunning; }
		public int getLowCPUConsumerCPUThreads() { return _lowCPUConsumerCPUThreads; } 
		public int getHighCPUConsumerCPUThreads() { return _highCPUConsumerCPUThreads; } 
		public int getAllCPUThreads() { return _allCPUThreads; } 
		
		public void addOneThreadNotRunning() { _notRunning ++; }
		public void addOneThreadRunningInLowCPUConsumerCPUThreads() { _lowCPUConsumerCPUThreads ++; }
		public void addOneThreadRunningInHighCPUConsumerCPUThreads() { _highCPUConsumerCPUThreads ++; }
		public void addOneThreadRunningInAllCPUThreads() { _allCPUThreads ++; }
	}
	private CPUThreadSetRunning _cpuThreadSetRunning = new CPUThreadSetRunning();
	public CPUThreadSetRunning getCPUThreadSetRunning()	{ return _cpuThreadSetRunning; }
	private void setCPUThreadSetRunning(CPUThreadSetRunning cpuThreadSets)	{ this._cpuThreadSetRunning = cpuThreadSets; }
	
	private boolean repeatAnotherIteration() {

		// Returns true if another repetition of this process should be attempted
		return repeatOnCommandLine || numberOfIterations > 0 ;  
	}
	static ThreadOpt getInstance() {
		
		return thisThreadOptInstance;
	}
	
	public void setRegExpThreadNameMatchForcesToLowCPU(String regexpToLow) {
		
		if (regexpToLow == null) {
			this.threadRegExpLowMXBean = "";
		} else {
			this.threadRegExpLowMXBean = regexpToLow;
		}
	}
	public String getRegExpThreadNameMatchForcesToLowCPU() {
		if (this.threadRegExpLowMXBean == null) {
			this.threadRegExpLowMXBean = "";
		}
		return this.threadRegExpLowMXBean;
	}
	public void setRegExpThreadNameMatchForcesToHighCPU(String regexpToHigh) {
		
		if (regexpToHigh == null) {
			this.threadRegExpHighMXBean = "";
		} else {
			this.threadRegExpHighMXBean = regexpToHigh;
		}
	}
	public String getRegExpThreadNameMatchForcesToHighCPU() {
		if (this.threadRegExpHighMXBean == null) {
			this.threadRegExpHighMXBean = "";
		}
		return this.threadRegExpHighMXBean;
	}
	public void setLowToHighCPUTimeUseThresholdSecs(int secs) {
		
		// 0 is accepted and negative values are ignored. The new value is forwarded to
		// processThreads once that object exists.
		if (secs < 0) {
			System.err.println(getLogLinePrefix()
				+ "ThreadOpt.lowToHighCPUUseThresholdSecs(int): Value of input parameter is not valid: "
				+ secs + " value will remain unchanged: "
				+ this.lowToHighCPUUseThresholdSecs);
			// Do not change the lowToHighCPUUseThreshold value
		} else {
			this.lowToHighCPUUseThresholdSecs  = secs; 
			if (this.processThreads != null) {
				this.processThreads.setLowToHighCPUUseThresholdSecs(this.lowToHighCPUUseThresholdSecs);
			}
		}
	}
	
	public int getLowToHighCPUTimeUseThresholdSecsDefaultValue()  { 
		return lowToHighCPUUseThresholdSecsDefaultValue; 
	}
	public int getLowToHighCPUTimeUseThresholdSecs()  { 
		return this.lowToHighCPUUseThresholdSecs; 
	}
	
	public void setTimeIntervalBetweenAffinitySettingsSecs(int secs) {
		
		// Values below 1 second are ignored.
		if (secs < 1) {
			System.err.println(getLogLinePrefix()
				+ "ThreadOpt.setTimeIntervalBetweenAffinitySettingsSecs(int): Value of input parameter is not valid: "
				+ secs + " value will remain unchanged: "
				+ timeIntervalBetweenAffinitySettingsSecs);
			// Do not change the timeIntervalBetweenAffinitySettings value
		} else {
			this.timeIntervalBetweenAffinitySettingsSecs = secs; 
		}
	}
	public int getTimeIntervalBetweenAffinitySettingsSecs()  { 
		return this.timeIntervalBetweenAffinitySettingsSecs; 
	}
	public void doThreadAffinitySettingsNow() {
		// Request doThreadAffinitySetting to be called. The actual call will occur from the main loop in the run method of  
		// Thread based on if the flag doThreadAffinitySettingsNow is set.
		this.doThreadAffinitySettingsNow = true;
	}
	public void setAffinitySetToAllCPUThreadsForEveryApplicationThread(boolean yesNo) {
		// Compared with the last requested mode, so a request revoked before the next tick is
		// cancelled. A request equal to it queues no pass.
		if (setAffinityToAllCPUThreadsMXBeans == yesNo) {
			// No change requested through the Management interface
			return;
		}
		setAffinityToAllCPUThreadsMXBeans = yesNo;
		doThreadAffinitySettingsNow = true;
	}
	public boolean isAffinitySetToAllCPUThreadsForEveryApplicationThread() {
		// Returns the requested mode. run() applies it only at the next tick, so it can differ
		// from the mode in force until then.
		return setAffinityToAllCPUThreadsMXBeans;
	}
	public Map<Integer,Integer> getCPUTimeUseForAllThreads() {
		
		Map<Integer,Integer> results = new TreeMap<Integer, Integer>();
		
		/*
		 * Description of algorithm and supporting code:
		 * 			Call method to collect a snapshot of the CPU time use for all threads in the process.
		 * 			Extract the CPU Time use for all known threads and add it to a Map<Int,Int>
		 */
		
		ProcessThreadsCPUUse processThreadsCPUUse = 
			processThreads.collectThreadCPUUseInfo();
		
		if (processThreadsCPUUse == null) {
			// No CPU use information available so just return empty results
			return results;
		}
		
		// The snapshot's own map is returned. processThreads must already be built by the
		// constructor.
		return processThreadsCPUUse.threadCPUUse();
	}
	public List<ThreadIDCPUTimeNameMBean>  getCPUTimeUseForAllThreadsList() {
		
		// Description of algorithm and supporting code:
		// 			Call method to collect a snapshot of the CPU time use for all threads in the process.
		// 			Extract the CPU Time use for all known threads and add it to a List<ThreadIDCPUTimeNameMBean>
		 
		
		List<ThreadIDCPUTimeNameMBean>  results = new ArrayList<ThreadIDCPUTimeNameMBean>();
		
		ProcessThreadsCPUUse processThreadsCPUUse = 
			processThreads.collectThreadCPUUseInfo();
		
		// With no data, the list holds one placeholder entry (ID 0, time 0) rather than being
		// empty, so a JMX client sees the message.
		if (processThreadsCPUUse == null) {
			// No CPU use information available so just return empty results
			results.add(new ThreadIDCPUTimeNameMBeanImpl(0,
					0, "No thread information available"));
			return results;
		}
		Map<Integer,Integer> threadCPUUse = 
			processThreadsCPUUse.threadCPUUse();
		
		if (threadCPUUse == null) {
			// No CPU use information available so just return empty results
			results.add(new ThreadIDCPUTimeNameMBeanImpl(0,
					0, "No thread information available"));
			return results;
		}
		
		Map<Integer,String> javaProcessThreadNames =
			processThreads.getJavaProcessThreadNames();
		
		for (Integer threadID : threadCPUUse.keySet()) {
			Integer cpuTimeSeconds = threadCPUUse.get(threadID);
			// The name stays "" when no name map is available. A thread missing from the map gets
			// "thread-name-not-found-<id>".
			String threadName = "";
			if (javaProcessThreadNames != null) {
				threadName = javaProcessThreadNames.get(threadID);
				if (threadName == null) {
					threadName = "thread-name-not-found-" + threadID;
				}
			}
			ThreadIDCPUTimeNameMBeanImpl threadIDCPUTimeName = new ThreadIDCPUTimeNameMBeanImpl(threadID,
					cpuTimeSeconds, threadName);
			results.add(threadIDCPUTimeName);
		}
		return results;
	}
	public synchronized List<ProcessThreadAffinityStatisticsMBean>  getAffinityStatisticsForAllThreadsList() {
		
		// Get data from this.threadIDOnCPUThreadSets and transfer it to the List return value
		List<ProcessThreadAffinityStatisticsMBean>  results = new ArrayList<ProcessThreadAffinityStatisticsMBean>();
		
		// Names are read once for the whole list, and threads are listed in ascending ID order
		// from the TreeMap.
		Map<Integer,String> javaProcessThreadNames = processThreads.getJavaProcessThreadNames();
		
		for (Integer threadID : threadIDOnCPUThreadSets.keySet()) {
			ProcessThreadsOnCPUThreads currentProcessThreadOnCT =  
				threadIDOnCPUThreadSets.get(threadID);
			
			Integer onLowCPUConsumerSet = currentProcessThreadOnCT.getOnLowCPUConsumerSet();
			Integer onHighCPUConsumerSet = currentProcessThreadOnCT.getOnHighCPUConsumerSet();
			Integer onAllCPUThreads = currentProcessThreadOnCT.getOnAllCPUThreads();
			Integer total = currentProcessThreadOnCT.getTotal();
			CPUThreadSet currentCPUThreadSet = currentProcessThreadOnCT.getCurrentCPUThreadSet();
			long firstSeenMS = currentProcessThreadOnCT.getFirstSeenMS();
			long lastSeenMS = currentProcessThreadOnCT.getLastSeenMS();
			
			// Set the Java Application Thread Name for this thread.
			String threadName = "";
			if (javaProcessThreadNames != null) {
				threadName = javaProcessThreadNames.get(threadID);
				if (threadName == null) {
					threadName = "thread-name-not-found-" + threadID;
				}
			}
			
			ProcessThreadAffinityStatisticsMBeanImpl affinityStatistics = new ProcessThreadAffinityStatisticsMBeanImpl(threadID,
					onLowCPUConsumerSet, onHighCPUConsumerSet, onAllCPUThreads, total,
					currentCPUThreadSet,
					firstSeenMS, lastSeenMS, threadName);

			results.add(affinityStatistics);
		}
		return results;
	}
	
	private long printPTMTCTHHeader = 0;
	public synchronized void printProcessThreadToCPUThreads(BufferedWriter bufferedWriter) {
		
		// Writes header every 10 writes then prints tag items data one item per line for tagging and easy grep-ing and potential scripting 
		if (bufferedWriter == null) {
			return;
		}
		try {
			// Post-increment, so the header is written on calls 1, 11, 21 and so on. A null writer
			// returns early and does not advance the count.
			if (printPTMTCTHHeader++ % 10 == 0) {
				bufferedWriter.write("[ThreadOptPTMTCTH: "
					+ "ElapsedTimeMillis " 
				+ "threadID "
				+ "firstSeenSec "
				+ "lastSeenSec "
				+ "notRunningSet "
				+ "onLowCPUConsumerSet "
				+ "onHighCPUConsumerSet "
				+ "onAllCPUThreads "
				+ "totaOnRunning@currentCPUThreadSet "
				+ "]\n");
			}
			// Milliseconds since JVM start, the same value on every line of one call so lines can
			// be grouped.
			long elapsedtime = System.currentTimeMillis() - timeMXBean.getUnixTimeOfJVMStartMillis();
			
			for (Integer threadID : threadIDOnCPUThreadSets.keySet()) {
				ProcessThreadsOnCPUThreads currentProcessThreadOnCT =  
					threadIDOnCPUThreadSets.get(threadID);
				
				bufferedWriter.write("[ThreadOptPTMTCT: " 
					+ elapsedtime + " "
					+ threadID + " "
					+ currentProcessThreadOnCT.toString()
					+ " ]\n");
			}
		} catch (Exception ioe) {
				
		}
	}
	
	public void checkForNonRunningThreads(long affinityAssignmentTimeMillis) {
		
		// Iterate over all the threads in threadIDOnCPUThreadSets
		// and if they have been seen at least once during the application's runtime
		// but were not seen this time then they can no longer be running
		
		// This method needs to be called when all tasksetting commands have been issued in a tight loop
		// and then a check for non-running threads can be done once
		
		for (Integer threadID : threadIDOnCPUThreadSets.keySet()) {
			
			ProcessThreadsOnCPUThreads currentProcessThreadOnCT =  
				threadIDOnCPUThreadSets.get(threadID);
			
			long lastSeenMS = currentProcessThreadOnCT.getLastSeenMS();
			// Exact equality. Any thread not handled with this pass's timestamp is marked not
			// running, including one that was handled in an earlier pass and has since ended.
			if (lastSeenMS != affinityAssignmentTimeMillis) {
				
				// Thread is not currently running
				currentProcessThreadOnCT.notRunningSet();
				_cpuThreadSetRunning.addOneThreadNotRunning();
			}
		}
	}
	private void setThreadAffinityToAllCPUThreads(int threadID, 
			String csvListOfAllCPUThreads, Map<Integer, String> javaProcessThreadNames, 
			String logLinePrefix, long affinityAssignmentTimeMillis) {
		if (verboseOn || verbose) {
			String threadName = "";
			if (javaProcessThreadNames != null) {
				// Get the Java Application Thread Name for this thread
				threadName = javaProcessThreadNames.get(threadID);
				if (threadName == null) {
					threadName = "thread-name-not-found-" + threadID;
				}
			}
			System.out.println(logLinePrefix
				+ threadID
				+ " Name: "
				+ threadName
				+ " CPU threads: " + csvListOfAllCPUThreads);
		}
		// taskset -p with -c applies a comma-separated CPU list to the single Linux thread ID
		// given.
		String command = "taskset -pc " + csvListOfAllCPUThreads + " " + threadID;
		List<String> commandResults = new ArrayList<String>();
		
		Utils.runACommand(command, commandResults);
		
		ProcessThreadsOnCPUThreads currentProcessThreadOnCT =  
			threadIDOnCPUThreadSets.get(threadID);
		if (currentProcessThreadOnCT == null) {
			// First time this thread has been seen so create an object to track it
			currentProcessThreadOnCT = new ProcessThreadsOnCPUThreads();
			threadIDOnCPUThreadSets.put(threadID, currentProcessThreadOnCT);
		}
		// Passing this pass's timestamp is what keeps checkForNonRunningThreads from marking the
		// thread as not running.
		currentProcessThreadOnCT.runningOnAllCPUThreads(affinityAssignmentTimeMillis);
	}
	
	private synchronized void setThreadAffinities(List<Integer> lowCPUConsumerThreadIDs, 
		List<Integer> highCPUConsumerThreadIDs, Map<Integer, String> javaProcessThreadNames) {

		String csvListOfLowCPUConsumingApplicationThreadIDs = "";
		String csvListOfHighCPUConsumingApplicationThreadIDs = "";
		List<Integer> arrayOfHighCPUConsumingApplicationThreads = null;
		List<Integer> arrayOfHighCPUConsumingPhysicalCores = null;
		String csvListOfAllCPUThreads = machineArchitecture.getCSVListOfAllCPUThreads();
		String logLinePrefix = "";
		String command = "";
		List<String> commandResults = null; 
		CPUThreadSetRunning cpuThreadSetRunning = new CPUThreadSetRunning();
		// Command-line CPU lists are used only when both low= and high= were accepted. This also
		// clears assignAffinityPerPhysicalCore for the rest of the run.
		if (listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided && listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided) {
			// Override CPUThreads to use for Low CPU and High CPU consuming application threads
			csvListOfLowCPUConsumingApplicationThreadIDs = this.parameterCSVListOfCPUThreadsForLowCPUConsumers;
			csvListOfHighCPUConsumingApplicationThreadIDs = this.parameterCSVListOfCPUThreadsForHighCPUConsumers;
			arrayOfHighCPUConsumingApplicationThreads = this.parameterArrayListOfCPUThreadsForHighCPUConsumers;
			assignAffinityPerPhysicalCore = false; 
			// No physical core list is used when the CPU threads are provided
			arrayOfHighCPUConsumingPhysicalCores = new ArrayList<Integer>();
		} else {
			csvListOfLowCPUConsumingApplicationThreadIDs = machineArchitecture.getCSVListOfCPUThreadsForLowCPUConsumers();
			csvListOfHighCPUConsumingApplicationThreadIDs = machineArchitecture.getCSVListOfCPUThreadsForHighCPUConsumers();
			arrayOfHighCPUConsumingApplicationThreads = machineArchitecture.getArrayOfCPUThreadsForHighCPUConsumers();
			arrayOfHighCPUConsumingPhysicalCores = machineArchitecture.getArrayOfCPUCoresForHighCPUConsumers();
		}
		// Returns before any taskset is issued, so counters and not-running marks keep their
		// values from the previous pass.
		if (highCPUConsumerThreadIDs == null || lowCPUConsumerThreadIDs == null) {
			if (verbose) System.out.println(getLogLinePrefix() + "setThreadAffinities: Low and high CPU consuming application thread lists are null");
			return;
		}

		// One timestamp marks every thread handled in this pass. checkForNonRunningThreads
		// compares against it for exact equality, so it must not be re-read inside the loops.
		long affinityAssignmentTimeMillis = System.currentTimeMillis();

		// The whole pass uses all CPU threads in any of these cases: the MXBean switch is on,
		// either list of application threads is empty, or there are no high-consumer CPU threads.
		// For example, if no thread is over the threshold, the low consumers also go to all CPU
		// threads instead of the low set.
		if (setAffinityToAllCPUThreads || lowCPUConsumerThreadIDs == null || highCPUConsumerThreadIDs == null
				|| lowCPUConsumerThreadIDs.size() < 1 || highCPUConsumerThreadIDs.size() < 1
				|| arrayOfHighCPUConsumingApplicationThreads.size() < 1) {
			String actionDescription = "Set affinity all: ";
			logLinePrefix  = getLogLinePrefix() + actionDescription;	
			List<String> results = new ArrayList<String>();

			for (int i=0; i < lowCPUConsumerThreadIDs.size(); i++) {

				int threadID = lowCPUConsumerThreadIDs.get(i);
				setThreadAffinityToAllCPUThreads(threadID, csvListOfAllCPUThreads, 
						javaProcessThreadNames, logLinePrefix, affinityAssignmentTimeMillis);
				cpuThreadSetRunning.addOneThreadRunningInAllCPUThreads();
			}
			
			for (int i=0; i < highCPUConsumerThreadIDs.size(); i++) {

				int threadID = highCPUConsumerThreadIDs.get(i);
				setThreadAffinityToAllCPUThreads(threadID, csvListOfAllCPUThreads, 
						javaProcessThreadNames, logLinePrefix, affinityAssignmentTimeMillis);
				cpuThreadSetRunning.addOneThreadRunningInAllCPUThreads();
			}
			
			// The new counters are installed before checkForNonRunningThreads. That method adds
			// its not-running count to the installed object, so swapping the order would put the
			// count into a discarded object.
			setCPUThreadSetRunning(cpuThreadSetRunning);
			checkForNonRunningThreads(affinityAssignmentTimeMillis);			
			
			if (verboseOn || verbose) System.out.println(getLogLinePrefix() + "Finished with tasksetting process's threads");

			return;
		} else {

			String actionDescription =  "Set affinity low: ";
			logLinePrefix  = getLogLinePrefix() + actionDescription;

			for (int i=0; i < lowCPUConsumerThreadIDs.size(); i++) {

				int threadID = lowCPUConsumerThreadIDs.get(i);
				if (verboseOn || verbose) {
					String threadName = "";
					if (javaProcessThreadNames != null) {
						// Get the Java Application Thread Name for this thread
						threadName = javaProcessThreadNames.get(threadID);
						if (threadName == null) {
							threadName = "thread-name-not-found-" + threadID;
						}
					}
					System.out.println(logLinePrefix
							+ threadID
							+ " Name: "
							+ threadName
							+ " CPU threads: " + csvListOfLowCPUConsumingApplicationThreadIDs);
				}
				command = "taskset -pc " + csvListOfLowCPUConsumingApplicationThreadIDs + " " + threadID;
				commandResults = new ArrayList<String>(); // Clear the results array
				Utils.runACommand(command, commandResults);
				// Add an object to track this thread's use of CPU Threads and indicate that it has
				//	been seen on a run of taskset

				ProcessThreadsOnCPUThreads currentProcessThreadOnCT =  
					threadIDOnCPUThreadSets.get(threadID);


				if (currentProcessThreadOnCT == null) {
					// First time this thread has been seen so create an object to track it
					currentProcessThreadOnCT = new ProcessThreadsOnCPUThreads();
					threadIDOnCPUThreadSets.put(threadID, currentProcessThreadOnCT);
				}
				currentProcessThreadOnCT.runningOnLowCPUConsumerSet(affinityAssignmentTimeMillis);
				cpuThreadSetRunning.addOneThreadRunningInLowCPUConsumerCPUThreads();
			}

			actionDescription =  "Set affinity high: ";

			logLinePrefix  = getLogLinePrefix() + actionDescription;
			int nextIndex = 0;
			for (int i=0; i < highCPUConsumerThreadIDs.size(); i++) {

				int threadID = highCPUConsumerThreadIDs.get(i);
				String affinity = "";
				ProcessThreadsOnCPUThreads currentProcessThreadOnCT =  
					threadIDOnCPUThreadSets.get(threadID);
				if (currentProcessThreadOnCT == null) {
					// First time this thread has been seen so create an object to track it
					currentProcessThreadOnCT = new ProcessThreadsOnCPUThreads();
					threadIDOnCPUThreadSets.put(threadID, currentProcessThreadOnCT);
				}
				currentProcessThreadOnCT.runningOnHighCPUConsumerSet(affinityAssignmentTimeMillis);
				cpuThreadSetRunning.addOneThreadRunningInHighCPUConsumerCPUThreads();

				// The first mode whose flag is set and whose list is non-empty is used. If the
				// chosen list is empty, only the error message is printed and no taskset runs for
				// this thread. The thread has already been counted and marked as high above.
				if (assignAffinityPerCPUThread || assignAffinityPerPhysicalCore || assignAffinityPerCPUThreadsOnPhysicalCore) {
					if (assignAffinityPerCPUThread &&  arrayOfHighCPUConsumingApplicationThreads.size() > 0) {
						// Set CPU Affinity of each thread to a specific CPU thread
						if (nextIndex > arrayOfHighCPUConsumingApplicationThreads.size() -1) {
							nextIndex = 0;
						}
						if (verbose)
							System.out.println(getLogLinePrefix() + "assignAffinityPerCPUThread: affinity for thread: " + threadID
								+ " is: " + arrayOfHighCPUConsumingApplicationThreads.get(nextIndex));
						command = "taskset -pc "
							+ arrayOfHighCPUConsumingApplicationThreads.get(nextIndex) 
							+ " "
							+ threadID;
						commandResults = new ArrayList<String>(); // Clear the results array
						Utils.runACommand(command, commandResults);
						// The affinity string is kept only for the verbose line printed after this
						// block.
						affinity = arrayOfHighCPUConsumingApplicationThreads.get(nextIndex).toString();
						nextIndex++;
					} else if (assignAffinityPerPhysicalCore && arrayOfHighCPUConsumingPhysicalCores.size() > 0) {

						if (nextIndex > arrayOfHighCPUConsumingPhysicalCores.size() - 1) {
							nextIndex = 0;
						}
						if (verbose)
							System.out.println(getLogLinePrefix() + "assignAffinityPerPhysicalCore: affinity for thread: " + threadID
								+ " is: " + arrayOfHighCPUConsumingPhysicalCores.get(nextIndex));
						// Set affinity per physical core
						command = "taskset -pc "
							+ arrayOfHighCPUConsumingPhysicalCores.get(nextIndex) 
							+ " "
							+ threadID;
						commandResults = new ArrayList<String>(); // Clear the results array						
						Utils.runACommand(command, commandResults);
						affinity = arrayOfHighCPUConsumingPhysicalCores.get(nextIndex).toString();
						nextIndex++;
					} else if (assignAffinityPerCPUThreadsOnPhysicalCore && arrayOfHighCPUConsumingPhysicalCores.size() > 0) {
						// High CPU Consuming application threads are affinitized to all CPU threads on
						// one core per process's thread
						if (nextIndex > arrayOfHighCPUConsumingPhysicalCores.size() - 1) {
							nextIndex = 0;
						}
						// All CPU threads of one core become one CPU list. A core whose CPU
						// threads are 3 and 19 gives "3,19".
						List<Integer> myCPUThreadsArray = 
							machineArchitecture.physicalCoreToCPUThreadsRunningOnCore(
								arrayOfHighCPUConsumingPhysicalCores.get(nextIndex));
						String myCSVListOfCPUThreads = "";
						for (Integer cpuThread : myCPUThreadsArray) {
							if (myCSVListOfCPUThreads.length() > 0) {
								myCSVListOfCPUThreads = myCSVListOfCPUThreads
									+ "," + cpuThread;
							} else {
								myCSVListOfCPUThreads = cpuThread.toString();
							}
						}

						if (verbose)
							System.out.println(getLogLinePrefix() + "assignAffinityPerCPUThreadsOnPhysicalCore: affinity for thread: " + threadID
								+ " is: " + myCSVListOfCPUThreads);
						// Set affinity per CPU threads on physical core
						command = "taskset -pc "
							+ myCSVListOfCPUThreads 
							+ " "
							+ threadID;
						commandResults = new ArrayList<String>(); // Clear the results array				
						Utils.runACommand(command, commandResults);
						affinity = myCSVListOfCPUThreads;
						nextIndex++;
					} else {
						System.err.println(getLogLinePrefix()
							+ "ERROR: Options not correctly processed - needs investigation");
					}
				} else {
					// Set affinity as per user instructions to simpler configurations which do not require
					// information about the machine's architecture.
					command = "taskset -pc "
						+ csvListOfHighCPUConsumingApplicationThreadIDs 
						+ " "
						+ threadID;
					commandResults = new ArrayList<String>(); // Clear the results array				
					Utils.runACommand(command, commandResults);
					affinity = csvListOfHighCPUConsumingApplicationThreadIDs;
				}
				// End if for affinity settings
				if (verboseOn || verbose) {
					String threadName = "";
					if (javaProcessThreadNames != null) {
						// Get the Java Application Thread Name for this thread
						threadName = javaProcessThreadNames.get(threadID);
						if (threadName == null) {
							threadName = "thread-name-not-found-" + threadID;
						}
					}
					System.out.println(logLinePrefix
							+ threadID
							+ " Name: "
							+ threadName
							+ " CPU threads: " + affinity);
				}
			}
			// Same order as the all-CPU path: install the counters first, then count not-running
			// threads into them.
			setCPUThreadSetRunning(cpuThreadSetRunning);
			checkForNonRunningThreads(affinityAssignmentTimeMillis);
			if (verboseOn || verbose) System.out.println(getLogLinePrefix() + "Finished with tasksetting process's threads");

			return;
		}				
	}
	
	private void addRegExpMatchingNameToLowCPUList(List<Integer> lowCPUThreads
		, List<Integer> highCPUThreads, Map<Integer, String> javaProcessThreadNames) {
		// Threads whose names match the regular expression are added to the low list and removed from the high list
		if (verbose) System.out.println(getLogLinePrefix() + "Use a regular expression pattern that matches the application thread's name to set affinity to low");
		
		String pattern = threadRegExpLow;
		
		for (int intId : javaProcessThreadNames.keySet()) {
			String threadName = javaProcessThreadNames.get(intId);
			if (verboseThreadName) {
				System.out.println(getLogLinePrefix()
						+ "addRegExpMatchingNameToLowCPUList: Seaching for match for regular expression to move to low: "
					+ pattern
					+ " in candidate: " + threadName);
			}
			try {
				// The pattern must match the whole thread name: "GC.*" matches "GC Thread#0" but
				// "GC" does not. An invalid pattern throws for every thread and prints one stack
				// trace each time.
				if (threadName.matches(pattern)) {

					// Match found. Add to low and remove from high
					Integer intID = intId;
					if (!lowCPUThreads.contains(intID)) {
						lowCPUThreads.add(intID);
					}
					if (highCPUThreads.contains(intID)) {
						// remove(Integer) removes by value. Passing the int would remove by index.
						highCPUThreads.remove(intID);
					}
					if (verbose) System.out.println(getLogLinePrefix()
							+ "addRegExpMatchingNameToLowCPUList: Match found for (to low): " 
							+ pattern
							+ " Thread id: "
							+ intId
							+ " name: " + threadName);
				} else {
					// No match - do nothing
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void addRegExpMatchingNameToHighCPUList(List<Integer> lowCPUThreads
			, List<Integer> highCPUThreads, Map<Integer, String> javaProcessThreadNames) {
		// Threads whose names match the regular expression are added to the high list and removed from the low list
		
		if (verbose) System.out.println(getLogLinePrefix()
			+ "Use a regular expression pattern that matches the application thread's name to set affinity to high");
		
		String pattern = threadRegExpHigh;	
		for (int intId : javaProcessThreadNames.keySet()) {
			String threadName = javaProcessThreadNames.get(intId);
			
			if (verboseThreadName) {
				System.out.println(getLogLinePrefix()
					+ "addRegExpMatchingNameToHighCPUList: Seaching for match for regular expression to move to high: "
					+ pattern + " in candidate: " + threadName);
			}	
			
			try {
				if (threadName.matches(pattern)) {
					// Match found. Add to high and remove from low
					Integer intID = intId;
					if (!highCPUThreads.contains(intID)) {
						highCPUThreads.add(intID);
					}
					if (lowCPUThreads.contains(intID)) {
						// Removal by Integer value, not by index.
						lowCPUThreads.remove(intID);
					}
					if (verbose) System.out.println(getLogLinePrefix()
							+ "addRegExpMatchingNameToHighCPUList: Match found for (to high): "
							+ pattern
							+ " Thread id: "
							+ intId
							+ " name: " + threadName);
				} else {
					// No match - do nothing
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	
	}
	
	public boolean testInitializationOnly() {
		
		return this.testInitialization;
	}
	
	private void processOptions(String input) {		
		String[] vmOptions = null;

		// Split options to form an array
		// for input from the agent arguments vmOptions is in a single string
		if (input != null && input.length() > 0) {
			// Options are separated by whitespace or '%'. "v%i=3 tibas=30" gives ["v", "i=3",
			// "tibas=30"]. Null or empty input passes a null array on.
			vmOptions = input.split("\\s+|%");
		}
		processOptions(vmOptions);
	}

	private void processOptions(String[] vmOptions) {

		boolean addVerboseHeaderMessageDefaultValue = true;
		boolean addVerboseHeaderMessage = addVerboseHeaderMessageDefaultValue;

		// Track the specification of low or high options
		boolean lowHighOptionSeenOnThisIteration = false;
		
		boolean affinityOptionSeenOnThisIteration = false;
		
		CommandLineOptions clo = CommandLineOptions.getInstance();
		if (!clo.isCommandLineOptionsInitialized()) {
			clo.initializeCommandLineOptions(vmOptions);
		}
		
		if (vmOptions != null && vmOptions.length > 0) {
			for(int i=0; i<vmOptions.length; i++) {
				
				String token = vmOptions[i];
				// Option names are compared in lower case, so "I=3" and "i=3" are the same option.
				// The regular expression options read their value from vmOptions[i] instead, so
				// the pattern keeps its case.
				token = token.toLowerCase(); // make lower case for parameters processing
				
				// String.matches must match the whole token, so "^v" accepts only "v" and not
				// "vp", and "^affinitypercore" does not accept "affinitypercputhread". The "^"
				// adds nothing, and each option name must be spelled exactly.
				if (token.matches("^low=.*")) {
					
					lowHighOptionSeenOnThisIteration = true;
					// 4 is the length of "low=".
					String valueStr = token.substring(4).trim();
					List<Integer> lowCPUThreadIDsLocal = new ArrayList<Integer>();
					boolean optionValid = true;
					if (valueStr.length() > 0) {
						// Validate the parameter value
						String[] valstrings = valueStr.split(",");
						for (int j=0; j < valstrings.length; j++) {
							try {
								Integer cpuThread =  Integer.parseInt(valstrings[j]);
								// Have the integer. Check if it is in the configuration as a machine thread
								// Validate that value consists of digits only
								if (!valstrings[j].matches("\\d+")) {
									optionValid = false;
									clo.processedOptionHasError(token, "Non-numeric value found: >" 
											+ valstrings[j] + "<");
								} else {
									// Okay, it is all digits; last check that its a known CPU Thread identifier
									if (machineArchitecture == null) {
										optionValid = false; // Sanity check incorrect use of the methods
										clo.processedOptionHasError(token,
												"Incorrect initialization sequence in ThreadOpt - please contact support for a version of ThreadOpt with a fix. Try using other options with this version.");
									} else {
										if (!machineArchitecture.isCPUThreadInArrayOfAllCPUThreads(cpuThread)) {
											optionValid = false; // Sanity check incorrect use of the methods
											clo.processedOptionHasError(token, "< Value provided: >"
													+ valstrings[j] + "< is not in the set of all CPU threads: " 
													+ machineArchitecture.getCSVListOfAllCPUThreads());
										} else {
											lowCPUThreadIDsLocal.add(cpuThread);
										}
									}								
								}
							} catch (Exception  e) {
								// Found non-numeric character in list  of numeric CPU thread ids
								optionValid = false;
								clo.processedOptionHasError(token, "Non-numeric value found: >" 
										+ valstrings[j] + "<");
							}
						}
						// One bad entry rejects the whole list, and the previous low list and
						// flags stay as they were.
						if (optionValid) {
							// We're good. Save low CPU threads set
							this.parameterCSVListOfCPUThreadsForLowCPUConsumers = valueStr;
							this.parameterArrayListOfCPUThreadsForLowCPUConsumers = lowCPUThreadIDsLocal;
							this.listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided = true;
							// An accepted low= cancels any AffinityPer* mode given earlier on the
							// line.
							this.assignAffinityPerPhysicalCore = false;
							this.assignAffinityPerCPUThread = false;
							this.assignAffinityPerCPUThreadsOnPhysicalCore = false;
							clo.processedOption(token);
						}
					} else {
						clo.processedOptionHasError(token, "Processing option: >"
								+ token + "< Required list of comma-separated values representing CPU threads identifiers not found.");
					}
				} else if (token.matches("^high=.*")) {
					
					lowHighOptionSeenOnThisIteration = true;
					String valueStr =  token.substring(5).trim();

					List<Integer> highCPUThreadIDsLocal = new ArrayList<Integer>();

					boolean optionValid = true;
					if (valueStr.length() > 0) {
						// Validate the parameter value

						String[] valstrings = valueStr.split(",");
						for (int j=0; j < valstrings.length; j++) {
							try {
								Integer cpuThread =  Integer.parseInt(valstrings[j]);
								// Have the integer. Check if it is in the configuration as a machine thread
								// Validate that value consists of digits only
								if (!valstrings[j].matches("\\d+")) {
									optionValid = false;
									clo.processedOptionHasError(token, "Non-numeric value found: >" 
											+ valstrings[j] + "<");
								} else {
									// Okay, it is all digits; last check that its a known CPU Thread identifier
									if (machineArchitecture == null) {
										optionValid = false; // Sanity check incorrect use of the methods
										clo.processedOptionHasError(token,
												"Incorrect initialization sequence in ThreadOpt - please contact support for a version of ThreadOpt with a fix. Try using other options with this version.");
									} else {
										if (!machineArchitecture.isCPUThreadInArrayOfAllCPUThreads(cpuThread)) {
											optionValid = false; // Sanity check incorrect use of the methods
											clo.processedOptionHasError(token, "< Value provided: >"
													+ valstrings[j] + "< is not in the set of all CPU threads: " 
													+ machineArchitecture.getCSVListOfAllCPUThreads());
										} else {
											highCPUThreadIDsLocal.add(cpuThread);
										}
									}								
								}
							} catch (Exception e) {
								// Found non-numeric character in list  of numeric CPU thread ids
								optionValid = false;
								clo.processedOptionHasError(token, "Non-numeric value found: >" 
										+ valstrings[j] + "<");
							}
						}
						if (optionValid) {
							// We're good. Save high CPU threads set
							this.parameterCSVListOfCPUThreadsForHighCPUConsumers = valueStr;
							// this.parameterArrayListOfCPUThreadsForHighCPUConsumers actually contains CPU Threads list
							this.parameterArrayListOfCPUThreadsForHighCPUConsumers = highCPUThreadIDsLocal;
							this.listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided = true;
							this.assignAffinityPerPhysicalCore = false;
							this.assignAffinityPerCPUThread = false;
							this.assignAffinityPerCPUThreadsOnPhysicalCore = false;
							clo.processedOption(token);
						}
					} else {
						clo.processedOptionHasError(token, "Processing option: >"
								+ token + "< Required list of comma-separated values representing CPU threads identifiers not found.");
					}
				} else if (token.matches("^usethreadnames=.*")) {
					
					String valueStr = token.substring(15);
					useThreadNames = clo.checkBooleanValue(token, valueStr);
					
				} else if (token.matches("^threadregexplow=.*")) {
					
					// 16 is the length of "threadregexplow=". The value is taken from the original
					// token to keep its case.
					threadRegExpLow = vmOptions[i].substring(16);
					if (verbose || verboseOn) System.out.println(getLogLinePrefix()
							+ "Found parameter: " + vmOptions[i]
							+ " regular expression: " + threadRegExpLow);
					if (threadRegExpLow != null && threadRegExpLow.length() != 0) {
						clo.processedOption(token);
					} else {
						clo.processedOptionHasError(token, "Invalid value specified for regular expression");
					}
				} else if (token.matches("^threadregexphigh=.*")) {
					
					// 17 is the length of "threadregexphigh=".
					threadRegExpHigh = vmOptions[i].substring(17);
					if (verbose || verboseOn) System.out.println(getLogLinePrefix()
							+ "Found parameter: "
							+ vmOptions[i]
							+ " regular expression: "
							+ threadRegExpHigh);
					if (threadRegExpHigh != null && threadRegExpHigh.length() != 0) {
						clo.processedOption(token);
					} else {
						clo.processedOptionHasError(token, "Invalid value specified for regular expression");
					}
				} else if (token.matches("^affinitypercore")) {
					
					affinityOptionSeenOnThisIteration = true;
					this.assignAffinityPerPhysicalCore = true;
					this.assignAffinityPerCPUThread = false;
					this.assignAffinityPerCPUThreadsOnPhysicalCore = false;
					//set the low and high variables to empty strings
					this.parameterCSVListOfCPUThreadsForLowCPUConsumers = "";
					this.parameterCSVListOfCPUThreadsForHighCPUConsumers = "";
					this.parameterArrayListOfCPUThreadsForLowCPUConsumers = null;
					this.parameterArrayListOfCPUThreadsForHighCPUConsumers = null;
					clo.processedOption(token);
				} else if (token.matches("^affinitypercputhread")) {
					
					affinityOptionSeenOnThisIteration = true;
					this.assignAffinityPerPhysicalCore = false;
					this.assignAffinityPerCPUThread = true;
					this.assignAffinityPerCPUThreadsOnPhysicalCore = false;
					//set the low and high variables to empty strings
					this.parameterCSVListOfCPUThreadsForLowCPUConsumers = "";
					this.parameterCSVListOfCPUThreadsForHighCPUConsumers = "";
					this.parameterArrayListOfCPUThreadsForLowCPUConsumers = null;
					this.parameterArrayListOfCPUThreadsForHighCPUConsumers = null;
					clo.processedOption(token);
				} else if (token.matches("^affinitypercputhreadsonphysicalcore")) {

					affinityOptionSeenOnThisIteration = true;
					this.assignAffinityPerPhysicalCore = false;
					this.assignAffinityPerCPUThread = false;
					this.assignAffinityPerCPUThreadsOnPhysicalCore = true;
					//set the low and high variables to empty strings
					this.parameterCSVListOfCPUThreadsForLowCPUConsumers = "";
					this.parameterCSVListOfCPUThreadsForHighCPUConsumers = "";
					this.parameterArrayListOfCPUThreadsForLowCPUConsumers = null;
					this.parameterArrayListOfCPUThreadsForHighCPUConsumers = null;			
					clo.processedOption(token);
				} else if (token.matches("^threshsecs=\\d+")) {
					// Capture threshold use
					try {
						Integer threshold =  Integer.parseInt(token.substring(11));
						if (threshold != null && threshold >= 0) {
							this.lowToHighCPUUseThresholdSecs = threshold;
							clo.processedOption(token);
						} else {
							clo.processedOptionHasError(token, "Invalid value for threshsecs (low to high CPU time use threshold secs): "
									+ threshold 
									+ " Value must be greater than or equal to 0.");
						}
					} catch (Exception e) {
						clo.processedOptionHasError(token, "Non-numeric value found: >" 
								+ token.substring(11) + "<");
					}
				} else if (token.matches("^r")) {
					
					repeatOnCommandLine = true;
					clo.processedOption(token);
				} else if (token.matches("^i=.*")) {
					// Number of Iterations
					try {
						Integer iterations =  Integer.parseInt(token.substring(2));
						// Zero and negative iteration counts are rejected.
						if (iterations != null && iterations >= 1) {
							this.numberOfIterations = iterations;
							clo.processedOption(token);
						} else {
							clo.processedOptionHasError(token, "Invalid value for i (number of iterations): "
									+ iterations + " Value must be greater than 0.");
						}
					} catch (Exception e) {
						clo.processedOptionHasError(token, "Non-numeric value found: >" 
								+ token.substring(2) + "<");
					}
				} else if (token.matches("^tibas=.*")) {
					// Time interval Between Affinity Settings
					try {
						Integer secs =  Integer.parseInt(token.substring(6));
						if (secs != null && secs >= 1) {
							this.timeIntervalBetweenAffinitySettingsSecs = secs;
							clo.processedOption(token);
						} else {
							clo.processedOptionHasError(token, "Invalid value for tibas (time interval between affinity settings): "
									+ secs + " Value must be greater than 0.");
						}
					} catch (Exception e) {
						clo.processedOptionHasError(token, "Non-numeric value found: >" 
								+ token.substring(6) + "<");
					}
				} else if (token.matches("^skipfirstaffinitysetting")) {
					
					skipFirstAffinitySetting = true;
					clo.processedOption(token);
				} else if (token.matches("^dtodate=.*")) {
					// Delay to Date
					this.delayStartTimeMS = clo.dateAndTimeToMilliseconds(token, token.substring(8));
				} else if (token.matches("^dhms=.*")) {
					// Delay in hours, minutes and seconds
					this.delayStartTimeMS = clo.hoursMinutesSecondsToMilliseconds(token, token.substring(5));
				} else if (token.matches("^delaysecs=.*")) {
					// Delay in seconds
					this.delayStartTimeMS = clo.stringFloatInSecondsToMilliseconds(token, token.substring(10));
				} else if (token.matches("^moncpuuse")) {
					
					this.useCPUMonitoring = true;
					clo.processedOption(token);
				} else if (token.matches("^voc")) {
					
					verboseOptionsCheck = true;
					clo.processedOption(token);
				} else if (token.matches("^vtn")) {
					
					verboseThreadName = true;
					clo.processedOption(token);
				} else if (token.matches("^vdt")) {
					
					verboseDisplayThreads = true;
					clo.processedOption(token);
				} else if (token.matches("^vc")) {
					
					verboseCommand = true;
					clo.processedOption(token);
				} else if (token.matches("^verbose=.*")) {
					
					String valueStr =  token.substring(8);
					verboseOn = clo.checkBooleanValue(token, valueStr);
				} else if (token.matches("^v")) {
					
					verbose = true;
					clo.processedOption(token);
				} else if (token.matches("^vp")) {
					
					verboseProgress = true;
					clo.processedOption(token);
				} else if (token.matches("^vprogress")) {
					
					verboseProgress = true;						
					clo.processedOption(token);
				} else if (token.matches("^details")) {

					printDetailedInfo = true;
					clo.processedOption(token);
				} else if (token.matches("^debug")) {
					
					debug = true;
					clo.processedOption(token);
				} else if (token.matches("^log")) {
					
					log = true;
					clo.processedOption(token);
				} else if (token.matches("^logfile")) {
					
					logfile = "threadOpt.log";
					System.out.println(getLogLinePrefix() + "LOG p " + vmOptions[i].substring(1) + " Log " + logfile);	
					clo.processedOption(token);
				} else if (token.matches("^testinitialization")) {
					
					// testinitialization also turns on verbose. premain then exits the JVM right
					// after construction.
					this.testInitialization = true;
					this.verbose = true;
					clo.processedOption(token);
				}
				if (verboseOn || verbose) {
					if (addVerboseHeaderMessage) {
						addVerboseHeaderMessage = false;
						System.out.println(getLogLinePrefix() + "Process ThreadOpt options");
					}
					System.out.println(getLogLinePrefix() + "Option to ThreadOpt (TO): " + i + " = " + vmOptions[i]);
				}
			}
		}
		// Saved before run() counts numberOfIterations down, for the final "maximum reached"
		// message.
		originalNumberOfIterations = numberOfIterations;
		
		if (verboseOn || verbose) {
			// Verbose output implies progress messages.
			verboseProgress = true;	 
		}
		// If only one of low= and high= was accepted, both lists are cleared and an error is
		// reported. This check is done here so the order on the line does not matter.
		if ((listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided 
				&& !listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided)
				|| (!listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided 
					&& listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided)) {
			// Validate that both have been set or both have NOT been set
			// This check is done after options processing to be lenient on the order.
			// Invalidate both if only one is set
			this.parameterCSVListOfCPUThreadsForLowCPUConsumers = "";
			this.parameterCSVListOfCPUThreadsForHighCPUConsumers = "";
			this.parameterArrayListOfCPUThreadsForLowCPUConsumers = null;
			this.parameterArrayListOfCPUThreadsForHighCPUConsumers = null;
			clo.processedOptionHasError("low= and high=", "If one option is specified then both options must be specified and no AffinityPer* option can be specified.");
		}
		// Reported as an error, but processing continues with the flags as parsed.
		if (lowHighOptionSeenOnThisIteration && affinityOptionSeenOnThisIteration) {
			clo.processedOptionHasError("\"low= and high=\" and AffinityPer*",
					"Command line options \"low= and high=\" cannot be used together with AffinityPer* options.");
		}
		
		if (!listOfCPUThreadsToUseForLowCPUConsumersAffinityIsProvided
				&& !listOfCPUThreadsToUseForHighCPUConsumersAffinityIsProvided) {
			// Hard enforce that both parameters are empty
			this.parameterCSVListOfCPUThreadsForLowCPUConsumers = "";
			this.parameterCSVListOfCPUThreadsForHighCPUConsumers = "";
			this.parameterArrayListOfCPUThreadsForLowCPUConsumers = null;
			this.parameterArrayListOfCPUThreadsForHighCPUConsumers = null;
		}
		
		// Print relevant internal variables
		if (verboseOn || verbose) {
			
			String logPrefix = getLogLinePrefix() + "Options and internal variables settings: ";
			System.out.println(logPrefix 
					+ "Verbose [" + verboseDefaultValue + "] (v): "
					+ verbose);

			if (verboseOptionsCheck) { // Don't print if false as it will produce excessive output most of the time 
				System.out.println(logPrefix 
						+ "Print detailed info [" + printDetailedInfoDefaultValue + "] (details): "
						+ printDetailedInfo);
				
				System.out.println(logPrefix 
						+ "Debug info printing [" + debugDefaultValue + "] (debug): "
						+ debug);
				
				System.out.println(logPrefix 
						+ "Initialize and exit [" + testInitializationDefaultValue + "] (testinitialization): "
						+ testInitialization); 			
				
				System.out.println(logPrefix 
						+ "Logging on [" + logDefaultValue + "] (log): "
						+ log);
				
				System.out.println(logPrefix + "Logfile name []: " + logfile);
				
				System.out.println(logPrefix + "Print delay message at start of ThreadOpt work ["
				+ printDelayStartMessageDefaultValue + "]: " + printDelayStartMessage);
			}
			System.out.println(logPrefix 
					+ "Delay start time [" + (delayStartTimeMSDefaultValue / 1000.0F) + "] seconds (delaysecs=<float>): "
					+ (delayStartTimeMS / 1000.0F));
			System.out.println(logPrefix 
					+ "Single Snapshot: Low to high thread CPU use threshold [" + lowToHighCPUUseThresholdSecsDefaultValue + "] seconds (threshsecs=<int>): "
					+ lowToHighCPUUseThresholdSecs);	
			System.out.println(logPrefix 
					+ "Repeat indefinitely [" + repeatOnCommandLineDefaultValue + "] (r): "
					+ repeatOnCommandLine);
			System.out.println(logPrefix 
					+ "Number of iterations to repeat [" + numberOfIterationsDefaultValue + "] (i=<int>): "
					+ numberOfIterations);	
			System.out.println(logPrefix 
					+ "Time interval between affinity settings[" + timeIntervalBetweenAffinitySettingsSecsDefaultValue + "] seconds (tibas=<int>): "
					+ timeIntervalBetweenAffinitySettingsSecs);
			System.out.println(logPrefix 
					+ "Assign affinity to high CPU consuming set of physical CPU cores [" + assignAffinityPerPhysicalCoreDefaultValue + "] (affinitypercore): "
					+ assignAffinityPerPhysicalCore);	
			System.out.println(logPrefix 
					+ "Assign affinity to high CPU consuming set of CPU threads [" + assignAffinityPerCPUThreadDefaultValue + "] (affinitypercputhread: "
					+ assignAffinityPerCPUThread);	
			System.out.println(logPrefix
					+ "Assign affinity to high CPU consuming set of CPU threads on a single physical core ["
					+ assignAffinityPerCPUThreadsOnPhysicalCoreDefaultValue
					+ "] (affinitypercputhreadsonphysicalcore): "
					+ assignAffinityPerCPUThreadsOnPhysicalCore);
			System.out.println(logPrefix
					+ "Use thread names (requires access to jstack in java.home/../bin) [" + useThreadNamesDefaultValue + "] (usethreadnames=<true|false>): "
					+ useThreadNames);
			System.out.println(logPrefix 
					+ "Use application thread CPU use monitoring to make affinity decisions [" + useCPUMonitoringDefaultValue + "] (moncpuuse): "
					+ useCPUMonitoring);
			System.out.println(logPrefix 
					+ "Use regular expression to force named threads that match to low CPU time set [\"\"] (threadRegExpLow): "
					+ threadRegExpLow);
			System.out.println(logPrefix 
					+ "Use regular expression to force named threads that match to high CPU time set [\"\"] (threadRegExpHigh): "
					+ threadRegExpHigh);
		}
	}			

	private void doThreadAffinitySetting() {

		/*
		 * doThreadAffinitySetting: Builds the lists of low and high CPU consuming application threads
		 * (from a CPU time threshold or from CPU use monitoring), moves threads whose names match the
		 * regular expressions between the lists, and then runs taskset to set the threads' affinities.
		 */
		
		if (verboseProgress) {
			System.out.println(getLogLinePrefix()
				+ "Starting phase to set application threads' affinities");
		}

		if (repeatAnotherIteration()) {
			// The exit request is checked only when more passes are due. A single pass always
			// runs.
			if (Utils.userHasIndicatedThreadOptShouldExit()) {
				return;
			}
		}
		
		List<Integer> lowCPUConsumerThreadList = new ArrayList<Integer>();
		List<Integer> highCPUConsumerThreadList = new ArrayList<Integer>();
		
		// Threads are split by a fixed CPU-time threshold, or by the monitoring thread's results
		// when moncpuuse is given.
		if (!useCPUMonitoring) {
			processThreads.constructListsOfHighAndLowCPUConsumingAppThreadsBasedOnThreshold(
					lowCPUConsumerThreadList, highCPUConsumerThreadList);
		} else {
			monitorProcessCPUUse.constructListsOfLowCPUAndHighCPUConsumingAppThreads(
					lowCPUConsumerThreadList,
					highCPUConsumerThreadList);
		}
		if ((lowCPUConsumerThreadList == null || highCPUConsumerThreadList == null) && verbose) {
			System.out.println(getLogLinePrefix()
				+ "setThreadAffinities: Low and high CPU consuming application thread lists are null");
		}
		Map<Integer,String> javaProcessThreadNames = null;
		// Thread names are fetched only when they are shown or a regular expression needs them.
		// Otherwise verbose lines show an empty name.
		if (useThreadNames || threadRegExpLow.length() > 0 || threadRegExpHigh.length() > 0) {

			javaProcessThreadNames = processThreads.getJavaProcessThreadNames();
			
			// Move threads matching the regular expression to the low CPU list
			if (threadRegExpLow.length() > 0) {
				// Low is applied before high, so a thread whose name matches both expressions ends
				// up in the high list.
				addRegExpMatchingNameToLowCPUList(lowCPUConsumerThreadList, highCPUConsumerThreadList, javaProcessThreadNames);
			}
			// Move threads matching the regular expression to the high CPU list
			if (threadRegExpHigh.length() > 0) {
				addRegExpMatchingNameToHighCPUList(lowCPUConsumerThreadList, highCPUConsumerThreadList, javaProcessThreadNames);
			}					
		}
		
		setThreadAffinities(lowCPUConsumerThreadList, highCPUConsumerThreadList, javaProcessThreadNames);
		Utils.printDetailedThreadStatusInfo();
	}
	
	public void run() {
		
		// Keeps the interval at least one tick. With 0, every tick would trigger a pass.
		if (timeIntervalBetweenAffinitySettingsSecs < 1) {
			timeIntervalBetweenAffinitySettingsSecs = 1;
		}
		// Starting at the full interval makes the first pass run right after the start-up delay.
		// skipfirstaffinitysetting starts the count at 0, so the first pass waits one more
		// interval.
		long secondsTillNextAffinitySetting = timeIntervalBetweenAffinitySettingsSecs;
		if (skipFirstAffinitySetting) {
			secondsTillNextAffinitySetting  = 0;
		}
		
		while (true) {
			// The loop does its work only on a daemon thread. premain always starts this thread as
			// a daemon.
			if (Thread.currentThread().isDaemon()) {
				if (printDelayStartMessage) {
					// Only delay on first execution during startup of the affinity setting loop
					if (delayStartTimeMS > 0) {
						if (verboseProgress) {
							System.out.println(getLogLinePrefix()
								+ "Delaying setting application threads' affinities for " + (delayStartTimeMS) + " ms");
						}
						try {
							Thread.sleep(delayStartTimeMS);
						} catch (InterruptedException e) {
							System.err.println(getLogLinePrefix()
								+ "Interrupt during delay time of: "  + delayStartTimeMS + " ms during start-up");
						}
						// Suppress the 'Delaying messages'
						printDelayStartMessage = false;
					}
				}
				// Copied on every tick, so a regular expression set through the MXBean takes
				// effect at the next affinity pass.
				threadRegExpLow = threadRegExpLowMXBean;
				threadRegExpHigh = threadRegExpHighMXBean;
				
				// A pass runs when the one-second tick counter reaches the interval or when a JMX
				// request is pending. With tibas=60, passes are about 60 seconds apart because the
				// counter is reset here and increases once per sleep.
				if (secondsTillNextAffinitySetting >= timeIntervalBetweenAffinitySettingsSecs
						|| doThreadAffinitySettingsNow) {
					// Reset seconds since last affinity setting
					secondsTillNextAffinitySetting = 0;
					if (doThreadAffinitySettingsNow) {
						// Reset its value
						doThreadAffinitySettingsNow = false;
						// Set the value of setAffinityToAllCPUThreads to the value that the MXBean interface was used to set it to
						this.setAffinityToAllCPUThreads = this.setAffinityToAllCPUThreadsMXBeans;
					}
					doThreadAffinitySetting();
					
					// Iteration counting. With i=3 and no r, the count goes 3→2 and 2→1, then 1→0
					// ends the thread after the third pass. The default i=1 gives a single pass.
					// With r, repeatAnotherIteration stays true, and the count only feeds the
					// "remaining" message.
					if (repeatAnotherIteration()) {
						
						
						numberOfIterations--;
						if (!repeatAnotherIteration()) {
							if (verboseProgress) {
								System.out.println(getLogLinePrefix()
									+ "Maximum number of user-specified iterations (" + originalNumberOfIterations + ") reached. ThreadOpt has completed its work and its thread will exit");
							}
							return;
						}
						if (repeatOnCommandLine) {
							if (verboseProgress) {
								if (useCPUMonitoring) {
									int currentThreshold = 0;
									long recalcThreshold = 0;
									if (monitorProcessCPUUse != null) {
									currentThreshold = monitorProcessCPUUse.getLowToHighPercentCPUTimeUseThreshold(); // % value such as 11
									recalcThreshold = monitorProcessCPUUse.getMostRecentlyCalculatedThresholdForLowToHighSecs();
									}
									System.out.println(getLogLinePrefix()
											+ "Will repeat evaluation and assignent of affinities in: " 
											+ timeIntervalBetweenAffinitySettingsSecs
											+ " seconds with CPU time use threshold: "
										+ currentThreshold + " percent, "
										+ ((recalcThreshold == 0) ? "(not yet calculated)" : recalcThreshold)
										+ " seconds"
										+ ", repeating indefinitely");
								} else {
									System.out.println(getLogLinePrefix()
										+ "Will repeat evaluation and assignent of affinities in: " 
										+ timeIntervalBetweenAffinitySettingsSecs + " seconds with elapsed CPU time threshold: "
										+ lowToHighCPUUseThresholdSecs + " seconds" + ", repeating indefinitely");
								}
							}
						} else {
							if (verboseProgress) {
								if (useCPUMonitoring) {
									// % value such as 11
									int currentThreshold = 0;
									long recalcThreshold = 0;
									if (monitorProcessCPUUse != null) {

									currentThreshold = monitorProcessCPUUse.getLowToHighPercentCPUTimeUseThreshold(); 
									recalcThreshold = monitorProcessCPUUse.getMostRecentlyCalculatedThresholdForLowToHighSecs();
									}
									System.out.println(getLogLinePrefix()
									+ "Will repeat evaluation and assignent of affinities in: " 
									+ timeIntervalBetweenAffinitySettingsSecs
									+ " seconds with CPU time use threshold: "
									+ currentThreshold + " percent, "
									+ ((recalcThreshold == 0) ? "(not yet calculated)" : recalcThreshold)
									+ " seconds"
									+ " with remaining number of iterations: " 
									+ (numberOfIterations));
								} else {
									System.out.println(getLogLinePrefix()
										+ "Will repeat evaluation and assignment of affinities in: " 
										+ timeIntervalBetweenAffinitySettingsSecs + " seconds with elapsed CPU time threshold: "
										+ lowToHighCPUUseThresholdSecs + " seconds" + " with remaining number of iterations: " 
									+ (numberOfIterations));
								}
							}
						}
					} else {
						if (verboseProgress) {
							System.out.println(getLogLinePrefix()
								+ "ThreadOpt has completed its work and its thread will exit");
						}
						// Reached only without r when numberOfIterations was already 0 or less
						// before this pass.
						return;
					}
				}
				secondsTillNextAffinitySetting++;
				try {
					// One tick of the interval counter checked above.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					System.err.println(getLogLinePrefix()
						+ "Interrupt of the main loop in the program.");
					e.printStackTrace();
				}
			} else {
				// This code should never run as its parent did setDaemon(true)
			}
		} // end while loop
	}  

	public ThreadOpt(String vmOptions) {
		
		// Set first, so getInstance() returns this object for the rest of construction.
		thisThreadOptInstance = this;
		
		timeMXBean = TimeMXBeanImpl.getInstance();
		
		Utils.processOptions(vmOptions);
			
		// Collect low-level machine and machine architecture information that rarely changes
		// For example: How many CPU threads does the machine have in one NUMA Node?
		machineArchitecture = new MachineArchitecture(vmOptions);
		processThreads = new ProcessThreads(vmOptions);
		
		if (verboseOn || verbose) {
		  System.out.println(getLogLinePrefix()
				  + "Start hardware analysis phase:" 
				+ " " + " ThreadOpt Version: " + Version.getVersion()
				+ " ThreadOpt Version Date: "
				+ Version.getVersion_Date()
				+ " ThreadOpt Interface"
				+ " Version: "
				+ Version.getMajorVersion()
				+ "." + Version.getMinorVersion()
	        + "");
		} 		
		machineArchitecture.getCPUNodeAndCPUThreadConfiguration();
		
		// Partition CPU Threads between Low CPU Consuming and High CPU Consuming
		//  application threads
		machineArchitecture.partitionCPUThreadsBetweenLowCPUConsumingAndHighCPUConsumingPartitions();
		// Identify the CPU threads running on the same physical core
		machineArchitecture.identifyCPUThreadsRunningOnSameCore();
		
		if (verboseOn || verbose) {
			System.out.println(getLogLinePrefix()
				+ "End hardware analysis phase");
		} 
		
		// Must come after the MachineArchitecture set-up above, because low= and high= check each
		// CPU thread ID against its list of all CPU threads and report an error if it is still
		// null.
		processOptions(vmOptions);
		
		// run() copies the MXBean regular expressions into threadRegExpLow/High every second.
		// Seeding them here from the command-line values keeps threadregexplow= and
		// threadregexphigh= from being replaced by "" before the first pass.
		threadRegExpLowMXBean = threadRegExpLow; // Save initial or Command Line value as default reset value
		threadRegExpHighMXBean = threadRegExpHigh;
		
		// Start the CPU use monitoring thread
		if (useCPUMonitoring) {
			try {
				monitorProcessCPUUse = new MonitorProcessCPUUse(vmOptions);
				monitorProcessCPUUse.setName("ThreadOpt-Monitoring");
				monitorProcessCPUUse.setDaemon(true); // If this not set to daemon the process will not terminate
				monitorProcessCPUUse.start(); // Calls the run method of the object
			} catch (Exception e) {
				System.err.println(getLogLinePrefix()
					+ "ERROR in initialization of MonitorProcessCPUUse object");
				e.printStackTrace();
			}
		}

		// Called once all option consumers have run.
		CommandLineOptions.getInstance().finalProcessingOfCommandLineOptions();
		// Get an MBeanServer
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		
			// Uniquely identify the MBeans using their Object Name

			// Register the ThreadOptMXBean as an MXBean
			mbs.registerMBean(ThreadOptMXBeanImpl.getInstance(), ThreadOptMXBeanImpl.getObjectName());
		
			// Register the TimeMXBean as an MXBean
			ObjectName mxName = TimeMXBeanImpl.getObjectName();
			mbs.registerMBean(timeMXBean, mxName);
		} catch (Exception ex) {
			// A registration failure is only logged. Affinity setting continues without the JMX
			// interface.
			System.err.println(getLogLinePrefix()
					+ "ERROR in registration of the ThreadOptMXBean or TimeMXBean");
			ex.printStackTrace();
		}

		Utils.displayProcessThreads();
	}
	
	private static  TimeMXBean timeMXBeanSt = TimeMXBeanImpl.getInstance();
	
	// Prefix used by the premain code
	private static String getSystemOutPrefix() {
		
		// Falls back to raw epoch milliseconds when the static TimeMXBean is unavailable.
		if (timeMXBeanSt != null) {
			return timeMXBeanSt.getElapsedTimeSinceJVMStartSecStr() 
				+ " [ThreadOpt] ";
		}
		else {
			return System.currentTimeMillis() + "[ThreadOpt] "; 
		}
	}

	public static void premain(String args, Instrumentation inst) 
		throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, ParseException {
					
        String runningAsSubprocess = System.getProperty("com.lanmeno.threadopt.runningJstackAsSubprocess");

        // When this property is set, no ThreadOpt instance is created in this JVM, only a message
        // is printed.
        if (runningAsSubprocess == null) {
			ThreadOpt thisInstance = new ThreadOpt(args);

			if (thisInstance.testInitializationOnly()) {
				System.out.println(getSystemOutPrefix()
					+ "ThreadOpt: Initialization complete. Returning to caller because testInitialization option is true.");
				// Exits the whole host JVM, not just the agent.
				System.exit(0);
			} else {
				if (thisInstance.verboseProgress()) {
					System.out.println(getSystemOutPrefix()
						+ "ThreadOpt: Initialized and running.");
				}
			}
			try {
				thisInstance.setName("ZingThreadOpt");
				// As a daemon, this thread does not keep the application's JVM alive, and run()
				// only works on a daemon thread.
				thisInstance.setDaemon(true);
				thisInstance.start(); // Calls the run method of the object
			} catch (Exception e) {
				System.err.println(getSystemOutPrefix()
					+ "ERROR in initialization of Zing ThreadOpt object that was requested when -XX:+UseThreadOpt was used on the command line.");
				e.printStackTrace();
				// A failure to start ends the host JVM with status 1.
				System.exit(1);
			}

		} else {
			System.out.println(getSystemOutPrefix()
				+ "Value of com.lanmeno.threadopt.runningJstackAsSubprocess: "
				+ runningAsSubprocess);
		}
	}
	
	public static void main(String[] args) {

		System.out.println("ThreadOpt runs as a javaagent only!");
		System.out.println("Add -javaagent:ThreadOpt.jar to the Zing VM's command line.");
		
		for (int i=0; i < args.length; i++) {
			
			String token = args[i].toLowerCase().trim();
			
			// -v or -version prints version information and exits without starting ThreadOpt.
			if (token.equals("-v") || token.equals("-version")) {
				System.out.println("[ThreadOpt] Version: " + Version.getVersion());
				System.out.println("[ThreadOpt] Version Interface: " + Version.getMajorVersion() + "." + Version.getMinorVersion());
				System.out.println("[ThreadOpt] Version Date: "  + Version.getVersion_Date());
				System.out.println("[ThreadOpt] Version of ZVM Build: "  + Version.getZVM_Version());
				System.exit(0);
			}
		}
		
		// Only the first argument is used as the option string, so several options must be joined
		// with '%' or quoted as one argument.
		String vmOptions = "";
		if (args != null && args.length > 0) {
			if (args[0] != null) {
				vmOptions = args[0];
			}
		}
		
		System.out.println("[ThreadOpt] " + System.currentTimeMillis() 
			+ "In main() with arguments: " + vmOptions);
		
		try {
			// A null Instrumentation is passed because premain does not use it. Exceptions are
			// ignored so the keep-alive loop below still runs.
			premain(vmOptions, null);
		}
		catch (Exception e) {
			// Ignore
		}

		// Keep the main thread alive; all ThreadOpt threads are daemon threads
		while (true) {
			System.out.println("[ThreadOpt] " + System.currentTimeMillis() 
				+ "Process's main thread is running (process is alive message repeated every 20 seconds)");
			try {
				Thread.sleep(20000);
			} catch (InterruptedException e) {

				}					
		}
	}

}
