package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MachineArchitecture {
	//
	// Default values for the following variables.
	//
	private final boolean                                 verboseOnDefaultValue = false;
	private final boolean                                       verboseDefaultValue = false;
	private final boolean                           verboseTopologyMappingDefaultValue = false;
	private final boolean                              verboseOptionsCheckDefaultValue = false;
	private final boolean                                       verboseCPUDefaultValue = false;
	private final boolean                                               logDefaultValue = false;
	private final boolean                                     printDetailedInfoDefaultValue = false;
	private final String  csvListOfCPUThreadsForLowCPUConsumersDefaultValue = "0-1";
	private final String csvListOfCPUThreadsForHighCPUConsumersDefaultValue = "2-3";
	private final String                   csvListOfAllCPUThreadsDefaultValue = "0,1,2,3";
	//
	private boolean                                     verboseOn = verboseOnDefaultValue;
	private boolean                                     verbose = verboseDefaultValue;
	private boolean                         verboseTopologyMapping = verboseTopologyMappingDefaultValue;
	private boolean                                   verboseCPU = verboseCPUDefaultValue;
	private boolean                            verboseOptionsCheck = verboseOptionsCheckDefaultValue;
	private boolean                                         log = logDefaultValue;
	private boolean                             printDetailedInfo = printDetailedInfoDefaultValue;
	//
	private TimeMXBean                              timeMXBean = null;
	//
	private final String                                   getLogLinePrefix(){
		if (timeMXBean != null){
			return(timeMXBean.getElapsedTimeSinceJVMStartSecStr() + " [ThreadOpt] ");
		}
		return("[ThreadOpt] ");
	}
	//
	private String                                logfile = "";
	//
	private String procSlashcpuinfoFile = "/proc/cpuinfo";
	private String sysSlashdevicesSlashsystemSlashcpu_dir = "/sys/devices/system/cpu";
	//
	private void exitFollowingUnrecoverableError(){
		System.err.println(getLogLinePrefix() + "ERROR: Exiting after encountering unrecoverable error.");
		System.err.println(getLogLinePrefix() + "ERROR: Please rerun and include the options to ThreadOpt: -XX:ThreadOptOptions='v vcpu details' to help diagnose the problem.");
		System.exit(1);
	}
	//
	// CPU node to CPU array of thread id array
	//
	private     List<ArrayList<Integer>> cpuNodeToCPUThreads = new ArrayList<ArrayList<Integer>>();
	// Above, the index is the CPU NODE.  The object it points to is a list of integers corresponding to CPU threads.
	//
	private      Map<Integer,Integer> cpuThreadToCPUNode = new TreeMap<Integer,Integer>();
	// The index is the CPU Thread, the object it points to is an integer corresponding to the CPU NODE.
	//
	private      Map<String,ArrayList<Integer>>       sharedCoreMaskToCPUThreads = new TreeMap<String,ArrayList<Integer>>();
	// The key is a string corresponding to the hex-digit core mask where a one bit means the cpu thread, ie. its bit number, corresponds to the cpu thread number which is running on one of the cores.
	// The object it points to is a list of the cpu thread id's that have this shared core mask.
	//
	private		 Map<Integer,String>     cpuThreadToSharedCoreMask = new TreeMap<Integer,String>();
	// The "key" is an Integer object corresponding to the cpu thread id
	// The object that it points to is a string corresponding to the hex-digit shared core mask where a one bit means the cpu thread, ie. its bit number, corresponds to the cpu thread number which is running on one of the cores.
	//
	private      Map<Integer,ArrayList<Integer>> physicalCoreToCPUThreadsRunningOnCore = new TreeMap<Integer,ArrayList<Integer>>();
	// The "key" is an Integer object corresponding to the lowest CPU thread id running on a physical core
	// The object that it points to is a list of integers corresponding to the CPU threads running on that core.
	//
	private String csvListOfAllCPUThreads = csvListOfAllCPUThreadsDefaultValue;
	// This is a comma separate list of all the CPU threads that are available for use by the application threads managed by ThreadOpt.
	//
	private String csvListOfCPUThreadsForLowCPUConsumers = csvListOfCPUThreadsForLowCPUConsumersDefaultValue;
	// This is a comma separate list of the CPU threads available for use by the application threads designated to be for low CPU consumption.
	// The CPU Node is zero for these CPU threads.
	//
	private String csvListOfCPUThreadsForHighCPUConsumers = csvListOfCPUThreadsForHighCPUConsumersDefaultValue;
	// This is a comma separate list of all the CPU threads available for use by the application threads designated to be for high CPU consumption.
	// The CPU Node is nonzero for these CPU threads.
	//
	private              List<Integer> arrayOfAllCPUThreads = new ArrayList<Integer>();
	private              List<Integer> arrayOfCPUThreadsForLowCPUConsumers = new ArrayList<Integer>();
	private              List<Integer> arrayOfCPUThreadsForHighCPUConsumers = new ArrayList<Integer>();
	private              List<Integer> arrayOfCPUCoresForHighCPUConsumers = new ArrayList<Integer>();
	//
	public String getCSVListOfAllCPUThreads(){
		return(csvListOfAllCPUThreads);
	}
	public String getCSVListOfCPUThreadsForLowCPUConsumers(){
		return(csvListOfCPUThreadsForLowCPUConsumers);
	}
	public String getCSVListOfCPUThreadsForHighCPUConsumers(){
		return(csvListOfCPUThreadsForHighCPUConsumers);
	}
	public List<Integer> getArrayOfAllCPUThreads(){
		return(arrayOfAllCPUThreads);
	}
	public boolean isCPUThreadInArrayOfAllCPUThreads(Integer cpuThread){
		if (arrayOfAllCPUThreads == null)
			return(false);
		return(arrayOfAllCPUThreads.contains(cpuThread));
	}
	public List<Integer> getArrayOfCPUThreadsForLowCPUConsumers(){
		return(arrayOfCPUThreadsForLowCPUConsumers);
	}
	public List<Integer> getArrayOfCPUThreadsForHighCPUConsumers(){
		return(arrayOfCPUThreadsForHighCPUConsumers);
	}
	public List<Integer> getArrayOfCPUCoresForHighCPUConsumers(){
		return(arrayOfCPUCoresForHighCPUConsumers);
	}
	public int getNumberOfCPUThreads(){
		return((arrayOfAllCPUThreads           == null) ? 0 : arrayOfAllCPUThreads.size());
	}
	public int getNumberOfCPUThreadsForLowCPUConsumers(){
		return((arrayOfCPUThreadsForLowCPUConsumers  == null) ? 0 : arrayOfCPUThreadsForLowCPUConsumers.size());
	}
	public int getNumberOfCPUThreadsForHighCPUConsumers(){
		return((arrayOfCPUThreadsForHighCPUConsumers == null) ? 0 : arrayOfCPUThreadsForHighCPUConsumers.size());
	}
	public int getNumberOfCPUCoresForHighCPUConsumers(){
		return((arrayOfCPUCoresForHighCPUConsumers == null) ? 0 : arrayOfCPUCoresForHighCPUConsumers.size());
	}
	public List<Integer> physicalCoreToCPUThreadsRunningOnCore(Integer physicalCore){
		return(physicalCoreToCPUThreadsRunningOnCore.get(physicalCore));
	}
	//
	public void setCPUThreadIDCPUNodeRelationship(String cpuThreadID, String cpuNodeID, String sourceFile, int lineNumber){
		if ((cpuThreadID != "") && (cpuNodeID != "")) {
			if (printDetailedInfo)
				System.out.println(getLogLinePrefix() + "getCPUThreadIDCPUNodeRelation ... cpuThreadID: " + cpuThreadID + " cpuNodeID: " + cpuNodeID);
			Integer cpuThreadIDInt = 0;
			try {
				cpuThreadIDInt = Integer.parseInt(cpuThreadID);
			}
			catch (Exception e) {
				System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for CPU Thread Identifier: >" + cpuThreadID + "<");
				System.err.println(getLogLinePrefix() + "ERROR: See " + sourceFile + " line: " + lineNumber);
				exitFollowingUnrecoverableError();
			}
			//
			Integer cpuNodeIDInt = 0;
			try {
				cpuNodeIDInt = Integer.parseInt(cpuNodeID);
			}
			catch (Exception e) {
				System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for CPU Node identifier: >" + cpuNodeID + "<");
				System.err.println(getLogLinePrefix() + "ERROR: See " + sourceFile + " line: " + lineNumber);
				exitFollowingUnrecoverableError();
			}
			//
			// arrayPointer - the only way to fill the array with entries is to add entries in index order.
			//
			int arraySize = cpuNodeToCPUThreads.size();
			if (arraySize < (cpuNodeIDInt + 1)) {
				for (int arrayPointer = arraySize; arrayPointer < (cpuNodeIDInt + 1); arrayPointer++) {
					if (printDetailedInfo)
						System.out.println(getLogLinePrefix() + "getCPUThreadIDCPUNodeRelation ... adding cpuNodeToCPUThreads array entry: : " + arrayPointer);
					cpuNodeToCPUThreads.add(arrayPointer, new ArrayList<Integer>());
				}
			}
			if (printDetailedInfo)
				System.out.println(getLogLinePrefix() + "getCPUThreadIDCPUNodeRelation ... cpuNodeIDInt: " + cpuNodeIDInt + " arrSize: " + arraySize);
			cpuNodeToCPUThreads.get(cpuNodeIDInt).add(cpuThreadIDInt);
			cpuThreadToCPUNode.put(cpuThreadIDInt, cpuNodeIDInt);
		}
	}
	//
	public void getCPUNodeAndCPUThreadConfiguration(){
		if (verboseCPU)
			System.out.println(getLogLinePrefix() + "Building CPU node and CPU thread list data structures");
		//
		List<String> cpuinfoLines = new ArrayList<String>();
		//
		Utils.runACommand("cat " + procSlashcpuinfoFile, cpuinfoLines);
		boolean necessaryToGetCPUNodeFileEntry = true;
		if (cpuinfoLines.size() < 3){
			System.err.println(getLogLinePrefix() + "ERROR: " + procSlashcpuinfoFile + " has no contents to use to determine CPU Thread and CPU Node attributes.");
			exitFollowingUnrecoverableError();
		}
		String cpuThreadIDStr = "";
		String cpuNodeIDStr = "";
		int cpuThreadLineCnt = 0;
		int cpuNodeLineCnt = 0;
		int cnt;
		for (cnt = 0; cnt < cpuinfoLines.size(); cnt++){
			String line = cpuinfoLines.get(cnt);
			// Only lines longer than 8 characters that start with 'p' can hold
			// the "processor" or "physical id" entries.
			//
			boolean lineContainsValidInformation = ((line.length() > 8) && (line.charAt(0) == 'p'));
			//
			if (lineContainsValidInformation) {
				if (line.matches("^processor.*")){
					// Recall that cpuThreadIDStr is unique to each thread or "processor"
					if (necessaryToGetCPUNodeFileEntry == false){
						if (cpuNodeLineCnt > 0){
							System.err.println(getLogLinePrefix() + "ERROR: Inconsistent information in file " + procSlashcpuinfoFile);
							System.err.println(getLogLinePrefix() + "ERROR:   CPU Thread Identifier " + cpuThreadIDStr + " is entry " + cpuThreadLineCnt + " of that type in the file.");
							System.err.println(getLogLinePrefix() + "ERROR: Previously, encountered a line with CPU Node Identifier information - missing for this line.");
							System.err.println(getLogLinePrefix() + "ERROR: Occurs in file " + procSlashcpuinfoFile + " before line: " + cnt);
							exitFollowingUnrecoverableError();
						}
						// No CPU node line followed the previous processor line,
						// so record that CPU thread on CPU node 0.
						setCPUThreadIDCPUNodeRelationship(cpuThreadIDStr, "0", procSlashcpuinfoFile, cnt);
						cpuThreadIDStr = "";
						cpuNodeIDStr = "";
					}
					cpuThreadLineCnt += 1;
					cpuThreadIDStr = line.substring(
							line.lastIndexOf(":") + 2 );
					necessaryToGetCPUNodeFileEntry = false;
				}
				else if (line.matches("^physical.*")){
					// Recall that cpuNodeIDStr is for "multiple" threads or "processor"s
					cpuNodeLineCnt += 1;
					necessaryToGetCPUNodeFileEntry = true;
					cpuNodeIDStr = line.substring(
							line.lastIndexOf(":") + 2 );
					// At this point, we should have entries corresponding to the Thread and Node identifiers to process.
					if (cpuThreadIDStr.equals("")){
						System.err.println(getLogLinePrefix() + "ERROR: Missing CPU Thread Identifier associated with the CPU Node Identifier: " + cpuNodeIDStr);
						System.err.println(getLogLinePrefix() + "ERROR: Occurs at CPU Node Identifier type line number: " + cpuNodeLineCnt + " in file " + procSlashcpuinfoFile + " at overall line number: " + cnt);
						exitFollowingUnrecoverableError();
					}
					//
					// Consistency check between the processor and physical id entries
					if (cpuThreadLineCnt != cpuNodeLineCnt) {
						System.err.println(getLogLinePrefix() + "ERROR: Inconsistent information in file " + procSlashcpuinfoFile);
						System.err.println(getLogLinePrefix() + "ERROR:   CPU Thread Identifier " + cpuThreadIDStr + " is entry " + cpuThreadLineCnt + " of that type in the file.");
						System.err.println(getLogLinePrefix() + "ERROR:   CPU Node Identifier   " + cpuNodeIDStr   + " is entry " + cpuNodeLineCnt   + " of that type in the file.");
						System.err.println(getLogLinePrefix() + "ERROR: Entry numbers should be the same.");
						System.err.println(getLogLinePrefix() + "ERROR: Occurs in file " + procSlashcpuinfoFile + " before line: " + cnt);
						exitFollowingUnrecoverableError();
					}
					setCPUThreadIDCPUNodeRelationship(cpuThreadIDStr, cpuNodeIDStr, procSlashcpuinfoFile, cnt);
					//
					// reset variables in preparation for the next iteration
					//
					cpuThreadIDStr = "";
					cpuNodeIDStr = "";
				}
			}
		}
		// Record the last processor entry, which has no CPU node line after it.
		if ((cpuThreadLineCnt > 0) && (cpuThreadIDStr.equals("") == false) && (necessaryToGetCPUNodeFileEntry == false)) {
			setCPUThreadIDCPUNodeRelationship(cpuThreadIDStr, "0", procSlashcpuinfoFile, cnt);
		}
		//
		if ((verboseOn == true) || (verbose == true)){
			System.out.println(getLogLinePrefix() + "CPU thread to CPU node: " + cpuThreadToCPUNode);
			for (int jj = 0; jj < cpuNodeToCPUThreads.size(); jj++){
				System.out.println(getLogLinePrefix() + "CPU node to CPU threads [" + jj + "]: " + cpuNodeToCPUThreads.get(jj));
			}
		}
	}
	//
	public void partitionCPUThreadsBetweenLowCPUConsumingAndHighCPUConsumingPartitions(){
		if (verboseCPU)
			System.out.println(getLogLinePrefix() + "Building node list");
		int ii;
		//
		csvListOfAllCPUThreads = "";
		csvListOfCPUThreadsForLowCPUConsumers = "";
		csvListOfCPUThreadsForHighCPUConsumers = "";
		//
		arrayOfAllCPUThreads = new ArrayList<Integer>();
		arrayOfCPUThreadsForLowCPUConsumers  = new ArrayList<Integer>();
		arrayOfCPUThreadsForHighCPUConsumers = new ArrayList<Integer>();
		arrayOfCPUCoresForHighCPUConsumers = new ArrayList<Integer>();
		//
		for (Map.Entry<Integer,Integer> entry : cpuThreadToCPUNode.entrySet()) {
			ii = entry.getKey();
			int node = entry.getValue();
			arrayOfAllCPUThreads.add(Integer.valueOf(ii));
			if (csvListOfAllCPUThreads.length() > 0) {
				csvListOfAllCPUThreads  += "," + ii;
			} else {
				csvListOfAllCPUThreads = Integer.toString(ii);
			}
			if (node == 0){
				arrayOfCPUThreadsForLowCPUConsumers.add(Integer.valueOf(ii));
				if (csvListOfCPUThreadsForLowCPUConsumers.length() > 0) {
					csvListOfCPUThreadsForLowCPUConsumers  += "," + ii;
				}
				else {
					csvListOfCPUThreadsForLowCPUConsumers = Integer.toString(ii);
				}
			}
			else {
				arrayOfCPUThreadsForHighCPUConsumers.add(Integer.valueOf(ii));
				if (csvListOfCPUThreadsForHighCPUConsumers.length() > 0) {
					csvListOfCPUThreadsForHighCPUConsumers  += "," + ii;
				}
				else {
					csvListOfCPUThreadsForHighCPUConsumers = Integer.toString(ii);
				}
			}
		}
		if (verboseOn || verbose) {
			String logLinePrefix = getLogLinePrefix();
			System.out.println(logLinePrefix + "low_CPU: " + csvListOfCPUThreadsForLowCPUConsumers);
			System.out.println(logLinePrefix + "high_CPU: " + csvListOfCPUThreadsForHighCPUConsumers);
			System.out.println(logLinePrefix + "all_CPU: " + csvListOfAllCPUThreads);
		}
		if (csvListOfCPUThreadsForHighCPUConsumers.equals(""))
			csvListOfCPUThreadsForHighCPUConsumers = csvListOfCPUThreadsForLowCPUConsumers;
		if (csvListOfCPUThreadsForLowCPUConsumers.equals(""))
			csvListOfCPUThreadsForLowCPUConsumers = csvListOfCPUThreadsForHighCPUConsumers;

	}
	//
	public void identifyCPUThreadsRunningOnSameCore(){
		//
		// Each CPU thread's topology/thread_siblings file holds a hex mask of the CPU threads sharing its physical core.
		// "tail -v" prints a header line before the contents of each file, e.g.
		//   ==> /sys/devices/system/cpu/cpu86/topology/thread_siblings <==
		//   00000000,00000000,00000000,00100000,00000000,00000000,00000000,00000000
		//
		String dynFileName = Utils.createUniqueTempPathSlashFileName();
		List<String> findOutput = new ArrayList<String>();
		Utils.runACommand("find " + sysSlashdevicesSlashsystemSlashcpu_dir + " -iname thread_siblings -print -fprint " + dynFileName, findOutput);
		List<String> tailOutput = new ArrayList<String>();
		Utils.runACommand("xargs -r -n1000 -a " + dynFileName + " tail -v ", tailOutput);
		Utils.deleteFile(dynFileName);
		//
		if (verboseCPU)
			System.out.println(getLogLinePrefix() + "identifyCPUThreadsRunningOnSameCore() Entry");
		//
		String cpuThreadIDStr = "";
		String cpuThreadsOnCoreStr = "";
		for (int cnt = 0; cnt < tailOutput.size(); cnt++){
			if (verboseTopologyMapping)
				System.out.println(getLogLinePrefix() + "Process line: " + cnt + " >" + tailOutput.get(cnt) + "<");
			String line = tailOutput.get(cnt);
			if (line.length() > 0){
				if (line.matches("^==>.*/cpu/.*")){
					// Header line: extract the CPU thread number from the file path
					cpuThreadIDStr = line.substring(
							line.lastIndexOf(sysSlashdevicesSlashsystemSlashcpu_dir + "/cpu")
							+ (sysSlashdevicesSlashsystemSlashcpu_dir.length() + 4)
							, line.lastIndexOf("/topology"));
				} else if (line.matches("[0-9a-fA-F,]+")){
					String cpuThreadSharedCorehexmaskStr = line;
					Integer cpuThreadIDInt = 0;
					try {
						cpuThreadIDInt = Integer.parseInt(cpuThreadIDStr);
					}
					catch (Exception e) {
						System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for CPU Thread Identifier: >" + cpuThreadIDStr + "<");
						exitFollowingUnrecoverableError();
					}
					//
					if (sharedCoreMaskToCPUThreads.get(cpuThreadSharedCorehexmaskStr) == null){
						ArrayList<Integer> cpuThreadsOnCoreList = new ArrayList<Integer>(2);
						cpuThreadsOnCoreList.add(cpuThreadIDInt);
						sharedCoreMaskToCPUThreads.put(cpuThreadSharedCorehexmaskStr, cpuThreadsOnCoreList);
					} else {
						sharedCoreMaskToCPUThreads.get(cpuThreadSharedCorehexmaskStr).add(cpuThreadIDInt);
					}
					cpuThreadToSharedCoreMask.put(cpuThreadIDInt, cpuThreadSharedCorehexmaskStr);
					if (verboseTopologyMapping)
						System.out.println(getLogLinePrefix() + "Initial mapping core to CPU thread - Core's shared core mask value: " + cpuThreadSharedCorehexmaskStr + " comma-separated list of CPU threads on core: " + cpuThreadsOnCoreStr);
				}
			}
		}
		// Display the data structure formed from the file topology data
		if (verboseCPU) {
			System.out.println(getLogLinePrefix() + "CPU thread to shared core mask: " + cpuThreadToSharedCoreMask);
			System.out.println(getLogLinePrefix() + "sharedCoreMaskToCPUThreads size: " + sharedCoreMaskToCPUThreads.size());
			for (Map.Entry<String,ArrayList<Integer>> entry : sharedCoreMaskToCPUThreads.entrySet()) {
				System.out.println(getLogLinePrefix() + "Shared core mask to CPU threads: " + entry.getKey() + " " + entry.getValue());
			}
		}
		//
		// Each shared core mask corresponds to one physical core. A core whose lowest
		// numbered CPU thread is on CPU node 0 goes to the low CPU consumers, any other
		// core goes to the high CPU consumers.
		//
		Iterator<Map.Entry<String,ArrayList<Integer>>> setOfCPUThreads = sharedCoreMaskToCPUThreads.entrySet().iterator();
		//
		// Process the output of processing the files in the topology directories for each CPU Thread
		//
		csvListOfCPUThreadsForLowCPUConsumers  = ""; // if nothing, set to high user value later!
		csvListOfCPUThreadsForHighCPUConsumers = "";
		arrayOfCPUThreadsForLowCPUConsumers = new ArrayList<Integer>();
		arrayOfCPUThreadsForHighCPUConsumers = new ArrayList<Integer>();
		arrayOfCPUCoresForHighCPUConsumers = new ArrayList<Integer>();

		while (setOfCPUThreads.hasNext()) {
			Map.Entry<String,ArrayList<Integer>> entry = setOfCPUThreads.next();
			String cpuThreadSharedCorehexmaskStr = entry.getKey();
			ArrayList<Integer>  threadsOnCPUThreadArrayList = entry.getValue();
			String threadsOnCPUStr = "";

			if ((threadsOnCPUThreadArrayList == null) || (threadsOnCPUThreadArrayList.size() < 1)){
				System.err.println(getLogLinePrefix() + "ERROR: Missing data in CPU mask data structure at: " + cpuThreadSharedCorehexmaskStr);
				exitFollowingUnrecoverableError();
			}
			Integer lowestNumberedCPUThreadRunningOnThisPhysicalCore = threadsOnCPUThreadArrayList.get(0);
			if (lowestNumberedCPUThreadRunningOnThisPhysicalCore == null) {
				System.err.println(getLogLinePrefix() + "ERROR: Missing data for CPU threads running on one CPU mask data structure for CPU mask: " + cpuThreadSharedCorehexmaskStr);
				exitFollowingUnrecoverableError();
			}
			Iterator<Integer> threadInstance = threadsOnCPUThreadArrayList.iterator();
			while (threadInstance.hasNext()) {
				Integer thd = threadInstance.next();
				//
				if (thd.intValue() < lowestNumberedCPUThreadRunningOnThisPhysicalCore.intValue()) {
					lowestNumberedCPUThreadRunningOnThisPhysicalCore = thd;
				}
			}
			Integer cpuNode = cpuThreadToCPUNode.get(lowestNumberedCPUThreadRunningOnThisPhysicalCore);
			ArrayList<Integer> cpuThreadsRunningOnCore = new ArrayList<Integer>();
			//
			threadInstance = threadsOnCPUThreadArrayList.iterator();
			while (threadInstance.hasNext()) {
			    Integer thd = threadInstance.next();
	            cpuThreadsRunningOnCore.add(thd);
			    if (threadsOnCPUStr.length() > 0) {
			    	threadsOnCPUStr += "," + thd.toString();
			    } else {
			    	threadsOnCPUStr = thd.toString();
				}
			}
			physicalCoreToCPUThreadsRunningOnCore.put(lowestNumberedCPUThreadRunningOnThisPhysicalCore, cpuThreadsRunningOnCore);
			if (verboseOn || verbose) {
				System.out.println(getLogLinePrefix() + "Set of all CPU threads: " + cpuThreadSharedCorehexmaskStr + " CPU node: " + cpuNode + " CPU threads: " + threadsOnCPUStr);
				System.out.println(getLogLinePrefix() + "Physical core mapping to CPU threads on physical core: " + lowestNumberedCPUThreadRunningOnThisPhysicalCore + " CPU threads: " + cpuThreadsRunningOnCore);
			}
			//
			if (cpuNode == null) {
				System.err.println(getLogLinePrefix() + "ERROR: Serious issue with the processing of the hardware configuration:");
				System.err.println(getLogLinePrefix() + "ERROR: CPU Node value is null.");
				exitFollowingUnrecoverableError();
			}
			if (cpuNode == 0) {
				if (csvListOfCPUThreadsForLowCPUConsumers.length() > 0) {
					csvListOfCPUThreadsForLowCPUConsumers += "," + threadsOnCPUStr;
				} else {
					csvListOfCPUThreadsForLowCPUConsumers = threadsOnCPUStr;
				}
				threadInstance = threadsOnCPUThreadArrayList.iterator();
				while (threadInstance.hasNext()) {
				    Integer thd = threadInstance.next();
					arrayOfCPUThreadsForLowCPUConsumers.add(thd);
				}
			}
			else {
				arrayOfCPUCoresForHighCPUConsumers.add(lowestNumberedCPUThreadRunningOnThisPhysicalCore);
				if (csvListOfCPUThreadsForHighCPUConsumers.length() > 0) {
					csvListOfCPUThreadsForHighCPUConsumers += "," + threadsOnCPUStr;
				} else {
					csvListOfCPUThreadsForHighCPUConsumers = threadsOnCPUStr;
				}
				threadInstance = threadsOnCPUThreadArrayList.iterator();
				while (threadInstance.hasNext()) {
				    Integer thd = threadInstance.next();
					arrayOfCPUThreadsForHighCPUConsumers.add(thd);
				}
			}
		}
		//
		// In case there is an issue above and the return strings are of length zero, set the values to something defined that is
		// consistent with the outputs.
		//
		if (csvListOfCPUThreadsForHighCPUConsumers.equals("")){
			System.err.println(getLogLinePrefix() + "ERROR: Serious issue with the processing of the hardware configuration:");
			System.err.println(getLogLinePrefix() + "ERROR: No CPU threads found to include in the set of CPU threads for the high" + " CPU consuming application threads.");
			System.err.println(getLogLinePrefix() + "ERROR: Will try to use all the CPU threads for both low and high CPU consuming application threads.");
			if (csvListOfCPUThreadsForLowCPUConsumers.equals("")){
				System.err.println(getLogLinePrefix() + "ERROR: No CPU threads found to include in the set of CPU threads for the low" + " CPU consuming application threads.");
				exitFollowingUnrecoverableError();
			} else {
				csvListOfCPUThreadsForHighCPUConsumers = csvListOfCPUThreadsForLowCPUConsumers;
				Iterator<Integer> iter = arrayOfCPUThreadsForLowCPUConsumers.iterator();
				while (iter.hasNext()) {
				    Integer thd = iter.next();
					arrayOfCPUThreadsForHighCPUConsumers.add(thd);
					if (physicalCoreToCPUThreadsRunningOnCore.containsKey(thd)) {
						arrayOfCPUCoresForHighCPUConsumers.add(thd);
					}
				}
			}
		}
		else{
			if (csvListOfCPUThreadsForLowCPUConsumers.equals("")){ // This implies that there were no CPU node 0 entries in the data provided by the topology data
				System.err.println(getLogLinePrefix() + "ERROR: Serious issue with the processing of the hardware configuration:");
				System.err.println(getLogLinePrefix() + "ERROR: No CPU threads found to include in the set of CPU threads for the low" + " CPU consuming application threads.");
				System.err.println(getLogLinePrefix() + "ERROR: Will try to use all the CPU threads for both low and high CPU consuming application threads.");
				csvListOfCPUThreadsForLowCPUConsumers = csvListOfCPUThreadsForHighCPUConsumers;
				Iterator<Integer> iter = arrayOfCPUThreadsForHighCPUConsumers.iterator();
				while (iter.hasNext()) {
				    Integer thd = iter.next();
					arrayOfCPUThreadsForLowCPUConsumers.add(thd);
				}
			}
		}
		//
		if ((verboseOn) || (verbose)){
			System.out.println(getLogLinePrefix() + "Initialization: Affinity CPU thread set for low CPU consuming threads: " + csvListOfCPUThreadsForLowCPUConsumers);
			System.out.println(getLogLinePrefix() + "Initialization: Affinity CPU thread set for high CPU consuming threads: " + csvListOfCPUThreadsForHighCPUConsumers);
			System.out.println(getLogLinePrefix() + "Initialization: Affinity CPU physical core set for high CPU consuming threads: " + arrayOfCPUCoresForHighCPUConsumers);
		}
	}
	//
	public void processOptions(String optionsString) {
		int count;
		boolean firstTime = true;

		if ( (optionsString != null) && (optionsString.length() > 0)){
			String[] options = optionsString.split("\\s+|%");
			final CommandLineOptions myCmdLineOptions = CommandLineOptions.getInstance();
			if (!myCmdLineOptions.isCommandLineOptionsInitialized())
				myCmdLineOptions.initializeCommandLineOptions(options);
			//
			for (count = 0; count < options.length; count++){
				String optionStr = options[count].toLowerCase();
				if (optionStr.matches("^voc")){
					verboseOptionsCheck = true;
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^vcpu")) {
					verboseCPU = true;
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^vtm")) {
					verboseTopologyMapping = true;
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^verbose=.*")) {
					verboseOn = myCmdLineOptions.checkBooleanValue(optionStr, optionStr.substring(8));
				} else if (optionStr.matches("^v")) {
					verbose = true;
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^details")) {
					printDetailedInfo = true;
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^log")) {
					log = true;
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^logfile")) {
					logfile = "threadOpt.log";
					System.out.println(getLogLinePrefix() + "LOG p " + options[count].substring(1) + " Log " + logfile);
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^proccpuinfo=.*")) {
					procSlashcpuinfoFile = options[count].substring(12);
					if (procSlashcpuinfoFile.length() < 1) {
						System.err.println(getLogLinePrefix() + "ERROR: value of proccpuinfo option must have length greater than zero");
						exitFollowingUnrecoverableError();
					}
					myCmdLineOptions.processedOption(optionStr);
				} else if (optionStr.matches("^sysdevicessystemcpudir=.*")) {
					sysSlashdevicesSlashsystemSlashcpu_dir = options[count].substring(23);
					if (sysSlashdevicesSlashsystemSlashcpu_dir.length() < 1) {
						System.err.println(getLogLinePrefix() + "ERROR: value of sysdevicessystemcpudir option must have length greater than zero");
						exitFollowingUnrecoverableError();
					}
					myCmdLineOptions.processedOption(optionStr);
				}
				if (verboseOn || verbose) {
					if (firstTime) {
						firstTime = false;
						System.out.println(getLogLinePrefix() + "Process MachineArchitecture options");
					}
					System.out.println(getLogLinePrefix() + "Option to ThreadOpt (MA): " + count + " = " + options[count]);
				}
			}
		}
		if (verboseOn || verbose) {
			String logPrefix = getLogLinePrefix() + "Options and internal variables settings: ";
			System.out.println(logPrefix  + "Verbose [" + verboseDefaultValue + "] (v): " + verbose);
			if (verboseOptionsCheck) {
				System.out.println(logPrefix  + "Print detailed info [" + printDetailedInfoDefaultValue + "] (details): " + printDetailedInfo);
				System.out.println(logPrefix  + "Logging on [" + logDefaultValue + "] (log): " + log);
				System.out.println(logPrefix  + "Logfile name [" + "]: " + logfile);
			}
		}
	}
	//
	public MachineArchitecture(String optionsString){
		timeMXBean = TimeMXBeanImpl.getInstance();
		//
		processOptions(optionsString);
	}
	//
	public static void main(String[] args){
		System.out.println("[MachineArchitecture] " + System.currentTimeMillis() + " MachineArchitecture.main() entry");
		System.out.println("[MachineArchitecture] " + System.currentTimeMillis() + " Arguments: " + args);
		String optionsString = ""; // -XX:ThreadOptOptions="[verbose=true|details] [proccpuinfo=<cpuinfofilename>]"
		if ((args != null) && (args.length > 0) && (args[0] != null)){
			optionsString = args[0];
		}
		//
		MachineArchitecture myMachineArchitecture = new MachineArchitecture(optionsString);
		//
		// basic methods to exercise:
		//
		myMachineArchitecture.getCPUNodeAndCPUThreadConfiguration();
		myMachineArchitecture.partitionCPUThreadsBetweenLowCPUConsumingAndHighCPUConsumingPartitions();
		myMachineArchitecture.identifyCPUThreadsRunningOnSameCore();
		System.out.println("[MachineArchitecture] " + System.currentTimeMillis() + " MachineArchitecture.main() exit");
	}
}
