package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads per-thread CPU time of this process from ps and Java thread names from jstack. It splits
 * thread ids into low and high CPU consumer lists by a seconds threshold taken from the options
 * string.
 */
public class ProcessThreads {

    /**
     * Variables for options and their default values
     */
    final private boolean verboseOnDefaultValue = false;
    final private boolean verboseDefaultValue = false;
    final private boolean verbosePSProcessingDefaultValue = false;
    final private boolean verboseDisplayThreadsDefaultValue = false;
    final private boolean verboseThreadNameDefaultValue = false;
    final private boolean verboseOptionsCheckDefaultValue = false;

    // Application threads with at least this many seconds of CPU time are treated as high CPU consumers.
    // The threshsecs option redefines the threshold; a value of 0 puts every thread in the low set.
    final private int lowToHighCPUUseThresholdSecsDefaultValue = 20;

    // Verbose output
    private boolean verboseOn = verboseOnDefaultValue;
    private boolean verbose = verboseDefaultValue;

    // Output from processing of the ps command from the Linux system
    private boolean verbosePSProcessing = verbosePSProcessingDefaultValue;
    // DisplayThreads duplicates some of the information of verbosePSPrcessing in a
    // different format
    private boolean verboseDisplayThreads = verboseDisplayThreadsDefaultValue;
    // Verbose output of processing of application thread names
    private boolean verboseThreadName = verboseThreadNameDefaultValue;
    // Verbose ouput of options check variables and their values:  this occurs when either
    // verboseOn or verbose is true
    private boolean verboseOptionsCheck = verboseOptionsCheckDefaultValue;

    // The threshold CPU time of an application thread where a thread with
    // total lifetime application thread CPU time below this value
    // is not considered a high CPU consuming application thread
    private int lowToHighCPUUseThresholdSecs = lowToHighCPUUseThresholdSecsDefaultValue;

    // Whether a message is printed when a delay is set for the start of the thread affinity work
    private boolean printDelayStartMessageDefaultValue = true;
    private boolean printDelayStartMessage = printDelayStartMessageDefaultValue;

    // Vendor check flag, on by default
    private boolean vendorCheck = true;

    /**
     * Unix time of JVM start in ms, set in the constructor. collectThreadCPUUseInfo measures
     * takenTimeMS from it.
     */
    private long startTimeMS = 0;

    /**
     * TimeMXBean obtained from TimeMXBeanImpl.  Set in the constructor
     */
    private TimeMXBean timeMXBean = null;
    
    /**
     * Timestamp for all log lines.  The elapsed time since JVM start is used as the timestamp.
     *
     * @return String The time in elapsed seconds followed by the log tag
     */
    private String getLogLinePrefix() {
        String logLinePrefix;
        if (timeMXBean != null) {
            logLinePrefix = timeMXBean.getElapsedTimeSinceJVMStartSecStr() + " " + "[ThreadOpt]" + " ";
        } else {
            logLinePrefix = "[ThreadOpt]" + " ";
        }
        return logLinePrefix;
    }
    
    /**
     * Sets thresholdSecs, the CPU time used by an application thread in seconds (as reported by ps)
     * At or above this threshold, an application thread is considered to be a high CPU consuming thread
     *
     * @param threshold Value at or above which an application thread is considered to be a high CPU consuming thread;
     *                  negative values are rejected
     */
    public void setLowToHighCPUUseThresholdSecs(int threshold) {
        // Negative values are reported on stderr and ignored. 0 is accepted and makes every thread
        // a low consumer.
        if (threshold < 0) {
            System.err.println(getLogLinePrefix() + "ProcessThreads.lowToHighCPUUseThresholdSecs(int): Value of input parameter is not valid: " + threshold + " value will remain unchanged: " + lowToHighCPUUseThresholdSecs);
        } else {
            lowToHighCPUUseThresholdSecs = threshold;
        }
    }

    public int getLowToHighCPUUseThresholdSecs() {
        return lowToHighCPUUseThresholdSecs;
    }

    /**
     * Constructs a list of low CPU consuming application threads and high CPU consuming application threads based on
     * the thresholdSecs option.
     *
     * @param CPUThreadListBelowThreshold List of application threads below the threshold (all threads when it is 0)
     * @param CPUThreadListAboveThreshold List of application threads at or above the threshold
     */
    public void constructListsOfHighAndLowCPUConsumingAppThreadsBasedOnThreshold(List<Integer> CPUThreadListBelowThreshold, List<Integer> CPUThreadListAboveThreshold) {
        if (verbose) {
            System.out.println(getLogLinePrefix() + "Start collection of application thread's elapsed CPU consumption");
        }

        // The lists passed in are only appended to, never cleared.
        List<String> psOutput = new ArrayList<String>();
        // -L lists one row per thread of the process and -P adds the processor column. The first
        // row is the header.
        String command = "ps " + "-p " + Utils.getProcessPID() + " -LP";
        Utils.runACommand(command, psOutput);

        // Scan the ps output, skipping the header line
        for (int index = 1; index < psOutput.size(); index++) {
            String outputLine = psOutput.get(index);

            // A line that starts with blanks splits into an empty field 0, shifting every column
            // right by one. That is why TIME is looked for at 4 and then at 5.
            String[] outputLineFields = outputLine.split("\\s+");
            if (verbosePSProcessing) {
                for (int i = 0; i < outputLineFields.length; i++) {
                    System.out.println(getLogLinePrefix() + "ps Output " + i + " = " + outputLineFields[i]);
                }
            }

            int cputime_index = 4;    // Most likely location of TIME field
            // Handle occurrences where TIME field in output of ps is at some other position than normal
            if (!outputLineFields[cputime_index].matches(".*\\:.*")) {
                cputime_index = 5;
                if (!outputLineFields[cputime_index].matches(".*\\:.*")) {
                    System.err.println(getLogLinePrefix() + " ERROR: Found corrupted ps output: " + outputLine);
                    continue;
                } else {
                    if (verbosePSProcessing) {
                        System.out.println(getLogLinePrefix() + "ps Time field at 5: " + outputLineFields[cputime_index]);
                    }
                }
            } else {
                if (verbosePSProcessing) {
                    System.out.println(getLogLinePrefix() + "ps Time field at 4: " + outputLineFields[cputime_index]);
                }
            }

            int timeSeconds = 0;

            try {
                // The positions follow [DD-]HH:MM:SS, so "00:01:05" is 65 seconds and "1-00:01:05"
                // is 86465. If those positions are not digits, an error is printed and timeSeconds
                // stays 0, which places the thread in the low set.
                int daysDash = outputLineFields[cputime_index].indexOf('-');
                timeSeconds = ((daysDash > 0) ? Integer.parseInt(outputLineFields[cputime_index].substring(0, daysDash)) * 24 * 60 * 60 : 0) +
                        Integer.parseInt(outputLineFields[cputime_index].substring(daysDash + 1, daysDash + 3)) * 60 * 60 +
                        Integer.parseInt(outputLineFields[cputime_index].substring(daysDash + 4, daysDash + 6)) * 60 +
                        Integer.parseInt(outputLineFields[cputime_index].substring(daysDash + 7, daysDash + 9));
            } catch (Exception e) {
                System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for CPU time: >" + outputLineFields[cputime_index] + "<");
            }

            // Get the thread ID for the CPU time value just retrieved
            int threadid_index = 2;    // If cputime_index is 4, then threadid_index is one less, because no empty 0th field shifts the columns
            if (cputime_index == 4) {
                threadid_index = 1;
            }

            // A threshold of 0 disables the split. Otherwise the comparison is strict: with the
            // default 20, a thread at 19 s is low and one at 20 s is high.
            if ((lowToHighCPUUseThresholdSecs == 0) || (timeSeconds < lowToHighCPUUseThresholdSecs)) {
                // This will be treated as a low CPU consuming application thread
                if (verbose) {
                    System.out.println(getLogLinePrefix() + "Below (or equal to zero) " + lowToHighCPUUseThresholdSecs + " seconds threshold: Add app thread to low CPU consumers set: " + outputLineFields[threadid_index] + " CPU Time: " + timeSeconds);
                }
                try {
                    // On a non-numeric thread id an error is printed and the row is left out of
                    // both lists.
                    CPUThreadListBelowThreshold.add(Integer.parseInt(outputLineFields[threadid_index]));
                } catch (Exception e) {
                    System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for low CPU time consuming application thread candidate: >" + outputLineFields[threadid_index] + "<");
                }
            } else {
                // This will be treated as a high CPU consuming threaad
                if (verbose) {
                    System.out.println(getLogLinePrefix() + "Above or equal " + lowToHighCPUUseThresholdSecs + " seconds threshold: Add app thread to HIGH CPU consumers set: " + outputLineFields[threadid_index] + " CPU Time: " + timeSeconds);
                }
                try {
                    CPUThreadListAboveThreshold.add(Integer.parseInt(outputLineFields[threadid_index]));
                } catch (Exception e) {
                    System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for high CPU time consuming application thread candidate: >" + outputLineFields[threadid_index] + "<");
                }
            }
        }
    }

    public ProcessThreadsCPUUse collectThreadCPUUseInfo() {

        long totalCPUUseSecs = 0;
        // The TreeMap orders entries by thread id, and a repeated id keeps only its last value.
        Map<Integer,Integer> byAppThreadCPUUseSecs = new TreeMap<Integer, Integer>();

        if (verbose) {
            System.out.println(getLogLinePrefix() + "Start collection of map for application thread's elapsed CPU consumption");
        }

        List<String> psOutput = new ArrayList<String>();
        String command = "ps " + "-p " + Utils.getProcessPID() + " -LP";
        Utils.runACommand(command, psOutput);

        // Scan the ps output, skipping the header line, and record info
        for (int index = 1; index < psOutput.size(); index++) {
            String outputLine = psOutput.get(index);

            String[] outputLineFields = outputLine.split("\\s+");
            if (verbosePSProcessing) {
                for (int i = 0; i < outputLineFields.length; i++) {
                    System.out.println(getLogLinePrefix() + "ps Output " + i + " = " + outputLineFields[i]);
                }
            }

            int cputime_index = 4;    // Most likely location of TIME field
            // Handle occurrences where TIME field in output of ps is at some other position than normal
            if (!outputLineFields[cputime_index].matches(".*\\:.*")) {
                cputime_index = 5;
                if (!outputLineFields[cputime_index].matches(".*\\:.*")) {
                    System.err.println(getLogLinePrefix() + " ERROR: Found corrupted ps output: " + outputLine);
                    continue;
                } else {
                    if (verbosePSProcessing) {
                        System.out.println(getLogLinePrefix() + "ps Time field at 5: " + outputLineFields[cputime_index]);
                    }
                }
            } else {
                if (verbosePSProcessing) {
                    System.out.println(getLogLinePrefix() + "ps Time field at 4: " + outputLineFields[cputime_index]);
                }
            }

            int timeSeconds = 0;

            try {
                // [DD-]HH:MM:SS, as above.
                int daysDash = outputLineFields[cputime_index].indexOf('-');
                timeSeconds = ((daysDash > 0) ? Integer.parseInt(outputLineFields[cputime_index].substring(0, daysDash)) * 24 * 60 * 60 : 0) +
                              Integer.parseInt(outputLineFields[cputime_index].substring(daysDash + 1, daysDash + 3)) * 60 * 60 +
                              Integer.parseInt(outputLineFields[cputime_index].substring(daysDash + 4, daysDash + 6)) * 60 +
                              Integer.parseInt(outputLineFields[cputime_index].substring(daysDash + 7, daysDash + 9));
            } catch (Exception e) {
                System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for CPU time: >" + outputLineFields[cputime_index] + "<");
            }

            // Added before the thread id is parsed, so a row with a bad id still counts toward the
            // total, while a row with a bad time adds 0.
            totalCPUUseSecs += timeSeconds;

            // Get the thread ID for the CPU time value just retrieved
            int threadid_index = 2;    // If cputime_index is 4, then threadid_index is one less, because no empty 0th field shifts the columns
            if (cputime_index == 4) {
                threadid_index = 1;
            }

            try {
                byAppThreadCPUUseSecs.put(Integer.parseInt(outputLineFields[threadid_index]), timeSeconds);
            } catch (Exception e) {
                System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for thread identifier: >" + outputLineFields[threadid_index] + "<");
            }

        }

        long endTimeMS = System.currentTimeMillis();
        // Milliseconds since JVM start, not the duration of this scan.
        long takenTimeMS = endTimeMS - startTimeMS;

        // Create the return value with the results:
        return new ProcessThreadsCPUUse(takenTimeMS,endTimeMS,totalCPUUseSecs,byAppThreadCPUUseSecs);
    }

    /**
     * Gets a map of Java thread IDs to thread names
     * <p>
     * A map of the following type will be constructed:
     * <p>
     * Map<Integer, String>: Key is application thread ID and is mapped to application thread name
     * <p>
     * The returned map will be empty if no Java thread nid to thread names are available from
     * the stack trace
     *
     * @return Map<Integer, String>: Application thread ID's to application thread names
     */
    public Map<Integer, String> getJavaProcessThreadNames() {
        // This is the mapping of thread specific values (thread name) to
        // the Java pid assigned to the thread.
        Map<Integer, String> threadNameMap = new TreeMap<Integer, String>();

        // The stack traces are obtained from the stdout of the jstack program in the JDK bin directory
        String javaPath = System.getProperty("java.home");
        // When java.home contains /jre, /.. steps up a level so bin/jstack is looked for in the
        // parent directory.
        if (javaPath.indexOf("/jre") != -1) {
            javaPath += "/..";
        }
        String jstackProgramPath = javaPath + "/bin/jstack";

        // If jstack file is not present, then just return with the empty Map
        if (!(new File(jstackProgramPath).exists())) {
            // Goes to stdout, not stderr, and the caller gets an empty map.
            System.out.println(getLogLinePrefix() + "getJavaProcessThreadNames: No jstack available for obtaining stack traces");
            // Must return with empty map.
            return threadNameMap;
        }

        // Now run the jstack program and process the stdout data to get the thread Name to
        // thread pid mapping
        List<String> output = new ArrayList<String>();
        // -J hands the -D setting to the JVM that runs jstack, not to the process being inspected.
        String command = jstackProgramPath + " -J-Dcom.lanmeno.threadopt.runningJstackAsSubprocess=true " + Utils.getProcessPID();

        Utils.runACommand(command, output);

        // Only lines starting with a quote and holding "nid=" are read. All other lines leave nid
        // at -1 and add nothing.
        for (int index = 0; index < output.size(); index++) {
            String lineWithNameAndPidOfAppThread = output.get(index);
            if (verboseThreadName) {
                System.out.println(getLogLinePrefix() + "getJavaProcessThreadNames " + index + " " + lineWithNameAndPidOfAppThread);
            }

            String hexNIDValueText = "";
            String threadName = "";
            int nid = -1;

            try {
                // The first line of a Java thread's stack trace starts with a quoted thread name
                if ((lineWithNameAndPidOfAppThread.length() > 0) &&
                        (lineWithNameAndPidOfAppThread.substring(0, 1).equals("\""))) {
                    int nidStart = lineWithNameAndPidOfAppThread.indexOf("nid=");
                    if (nidStart != -1) {
                        // The name is the text between the first two quotes, so a name with an
                        // embedded quote is cut at it.
                        threadName = lineWithNameAndPidOfAppThread.substring(1, lineWithNameAndPidOfAppThread.indexOf("\"", 1));

                        // Skip "nid=0x" to get to the hex digits
                        int end = lineWithNameAndPidOfAppThread.indexOf(" ", nidStart);
                        // nidStart + 6 skips "nid=0x", so "nid=0x1a2b " yields 1a2b, which is
                        // 6699. If no blank follows the nid, end is -1, substring throws, and the
                        // outer catch skips the line.
                        hexNIDValueText = lineWithNameAndPidOfAppThread.substring(nidStart + 6, end);

                        try {
                            // Get the pid in the stack trace, note it's a hex string:
                            nid = Integer.parseInt(hexNIDValueText, 16);

                        } catch (Exception localException) {
                            // This key 0 is stored in the map like any other nid.
                            nid = 0;    // Want to see this value come out in output:  ASSERT
                            System.err.println(getLogLinePrefix() + "ERROR: Non-numeric value found for thread native identifier: >" + hexNIDValueText + "<");
                        }
                    }
                }
            } catch (Exception e) {
                if (verboseThreadName) {
                    System.out.println(getLogLinePrefix() + "getJavaProcessThreadNames Not a header line (exception): " + index + " " + lineWithNameAndPidOfAppThread);
                    e.printStackTrace();
                }
            }

            if (verboseThreadName) {
                System.out.println(getLogLinePrefix() + "Thread nid: " + nid + " Name: " + threadName);
            }

            if (nid != -1) {
                // A repeated nid replaces the earlier name.
                threadNameMap.put(nid, threadName);
            }
        }

        if (verbose) {
            Set<Integer> keySet = threadNameMap.keySet();
            Iterator<Integer> it = keySet.iterator();

            while (it.hasNext()) {
                int threadPid = it.next().intValue();

                System.out.println(getLogLinePrefix() + "getJavaProcessThreadNames: " + threadPid + "  " + threadNameMap.get(threadPid));
            }
        }

        return threadNameMap;
    }

    public void processOptions(String options) {
        boolean optionsHeader = true;
        String optionName = "";

        // Process options as arguments if any are specified
        if ((options != null) && (options.length() > 0)) {
            // Tokens are split on whitespace or %, so "v%threshsecs=30" gives two options.
            String[] optionsList = options.split("\\s+|%");

            // Handle the first set of optiona as the command line options to the process
            // being run:
            CommandLineOptions commandLineOptionsUtil = CommandLineOptions.getInstance();
            // Only the first option string seen in the process fills CommandLineOptions. Tokens
            // from later strings are still applied here but are never checked for being
            // unrecognized.
            if (commandLineOptionsUtil.isCommandLineOptionsInitialized() == false) {
                commandLineOptionsUtil.initializeCommandLineOptions(optionsList);
            }

            for (int i = 0; i < optionsList.length; i++) {
                // Handling for all options that do not require values, and then where values are involved
                optionName = optionsList[i].toLowerCase();

                // String.matches must match the whole token, so ^v accepts only a bare v. A token
                // like vx is left unrecorded and so counts as unrecognized.
                if (optionName.matches("^threshsecs=\\d+")) {
                    try {
                        // 11 is the length of "threshsecs=". Digits too large for an int throw and
                        // are recorded as an error.
                        Integer threshold = Integer.parseInt(optionsList[i].substring(11));

                        if ((threshold != null) && (threshold.intValue() >= 0)) {
                            lowToHighCPUUseThresholdSecs = threshold.intValue();
                            commandLineOptionsUtil.processedOption(optionName);
                        } else {
                            String errorMessage = "Invalid value for threshsecs (threhold for inclusion of application thread in low or high CPU time consuming CPU thread set): " + threshold + " Value must be greater than or equal to 0.";
                            commandLineOptionsUtil.processedOptionHasError(optionName, errorMessage);
                        }
                    } catch (Exception e) {
                        commandLineOptionsUtil.processedOptionHasError(optionName, "Non-numeric value found: >" + optionName.substring(11) + "<");
                    }
                } else if (optionName.matches("^voc")) {    // Verbose Options Check
                    // verboseOptionsCheck option: When true print out more of the options and their values
                    verboseOptionsCheck = true;

                    // Process the option by adding to the process options utility:
                    commandLineOptionsUtil.processedOption(optionName);
                } else if (optionName.matches("^vtn")) {    // Verbose Thread Name
                    verboseThreadName = true;

                    // Process the option by adding to the process options utility:
                    commandLineOptionsUtil.processedOption(optionName);
                } else if (optionName.matches("^vdt")) {    // Verbose Display Threads
                    verboseDisplayThreads = true;

                    // Process the option by adding to the process options utility:
                    commandLineOptionsUtil.processedOption(optionName);
                } else if (optionName.matches("^vps")) {    // Verbose PS
                    verbosePSProcessing = true;

                    // Process the option by adding to the process options utility:
                    commandLineOptionsUtil.processedOption(optionName);
                } else if (optionName.matches("^verbose=.*")) {
                    // verbose option: verboseOn will be initialized with this option's true/false value
                    boolean verbosebooleanvalue = commandLineOptionsUtil.checkBooleanValue(optionName, optionName.substring(8));
                    // substring(8) drops "verbose=". An invalid value sets verboseOn to false and
                    // records an error.
                    verboseOn = verbosebooleanvalue;
                } else if (optionName.matches("^v")) {
                    // v option: verbose (alternate)
                    verbose = true;

                    // Process the option by adding to the process options utility:
                    commandLineOptionsUtil.processedOption(optionName);
                }

                // Checked after each token, so echoing begins with the token that turns verbose
                // on; earlier tokens are not printed.
                if (verboseOn || verbose) {
                    if (optionsHeader) {        // Print this if verbose mode
                        optionsHeader = false;
                        System.out.println(getLogLinePrefix() + "Process ProcessThreads options");
                    }
                    System.out.println(getLogLinePrefix() + "Option to " + "ThreadOpt (PT)" + ": " + i + " = " + optionsList[i]);
                }

            }
        }

        // The summary prints each default in brackets beside the value now in effect.
        if (verboseOn || verbose) {
            String outputLogPrefixHeader = getLogLinePrefix() + "Options and internal variables settings: ";
            System.out.println(outputLogPrefixHeader + "Verbose [" + verboseDefaultValue + "]" + " " + "(v): " + verbose);

            // Don't print this until verboseOptionsCheck is true
            if (verboseOptionsCheck) {
                System.out.println(outputLogPrefixHeader + "Print delay message at start of ThreadOpt work [" +
                        printDelayStartMessageDefaultValue + "]: " + printDelayStartMessage);
            }

            System.out.println(outputLogPrefixHeader + "Low to high CPU time use threshold for Single CPU Time Use Snapshot mode [" +
                    lowToHighCPUUseThresholdSecsDefaultValue + "]" + " (threshsecs): " + lowToHighCPUUseThresholdSecs);
        }
    }

    /**
     * Constructor for ProcessThreads.  Used to set up any configured options
     *
     * @param options String representation of the options as a single String with tokens separated by spaces
     */
    public ProcessThreads(String options) {
        // timeMXBean must be set before processOptions runs, so the verbose lines carry the
        // elapsed-time prefix.
        timeMXBean = TimeMXBeanImpl.getInstance();
        startTimeMS = timeMXBean.getUnixTimeOfJVMStartMillis();

        // Process the options that were passed into the constructor prior to doing any work
        processOptions(options);
    }

    /**
     * Main entry point into ProcessThreads: runs the hardware analysis and prints the thread lists and names
     *
     * @param args first element, if present, holds the options string
     */
    public static void main(String[] args) {

        System.out.println("[ProcessThreads]" + " " + System.currentTimeMillis() + " Entry");

        // Take the options string from the command line (if any)
        String commandLineOptions = "" ;
        // Only args[0] is read, so the whole options string must arrive as a single argument.
        if ((args != null) && (args.length > 0) && (args[0] != null)) {
            commandLineOptions = args[0];
        }
        System.out.println("[ProcessThreads]" + " " + System.currentTimeMillis() + " In Process.main() with arguments: " + commandLineOptions);

        // Before doing a thread partitioning, need to get hardware configuration
        MachineArchitecture machineArchitecture = new MachineArchitecture(commandLineOptions);

        System.out.println("[ProcessThreads]" + " " + System.currentTimeMillis() + " Start hardware analysis phase");
        machineArchitecture.getCPUNodeAndCPUThreadConfiguration();
        machineArchitecture.partitionCPUThreadsBetweenLowCPUConsumingAndHighCPUConsumingPartitions();
        machineArchitecture.identifyCPUThreadsRunningOnSameCore();
        System.out.println("[ProcessThreads]" + " " + System.currentTimeMillis() + " End hardware analysis phase");

        // Given the same options string as MachineArchitecture.
        ProcessThreads  processThreads = new ProcessThreads(commandLineOptions);

        List<Integer> lowCPUThreads = new ArrayList<Integer>();
        List<Integer> highCPUThreads = new ArrayList<Integer>();
        processThreads.constructListsOfHighAndLowCPUConsumingAppThreadsBasedOnThreshold(lowCPUThreads, highCPUThreads);
        System.out.println("[ProcessThreads] Low CPU consuming threads: " + lowCPUThreads);
        System.out.println("[ProcessThreads] High CPU consuming threads: " + highCPUThreads);

        Map<Integer,String> threadNames = processThreads.getJavaProcessThreadNames();
        System.out.println("[ProcessThreads] Thread ID to thread name: " + threadNames);

        System.out.println("[Process]" + " " + System.currentTimeMillis() + " ProcessThreads has completed its work and will exit");
    }
}
