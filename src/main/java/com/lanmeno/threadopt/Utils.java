/*
 * Holds process-wide diagnostic switches and small helpers that are all called statically.
 * processOptions turns option tokens into flags, and those flags decide whether the other helpers
 * print anything. getProcessPID resolves this JVM's pid once and caches it. The pid feeds the
 * local log file name, the temp file names and the kill -3 command used for thread dumps.
 * runACommand starts an external command and gathers its stdout lines, then its stderr lines, into
 * a list the caller supplies; displayProcessThreads, userHasIndicatedThreadOptShouldExit and main
 * rely on it. Each flag that processOptions sets starts false, so options must be processed before
 * other calls for verbose or debug output to appear.
 */
package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * Defaults for the flags below; the processOptions summary prints some of them in brackets
     * next to the current value so the two can be compared.
     */
    private static final boolean verboseOnDefaultValue = false;
    private static final boolean verboseDefaultValue = false;
    private static final boolean verboseCommandDefaultValue = false;
    private static final boolean verbosePropertiesDefaultValue = false;
    private static final boolean verboseDisplayThreadsDefaultValue = false;
    private static final boolean verboseOptionsCheckDefaultValue = false;
    private static final boolean debugDefaultValue = false;
    private static final boolean printDetailedInfoDefaultValue = false;
    private static final boolean captureCommandOutputDefaultValue = false;

    /**
     * Set by processOptions and read by the helpers below: verboseCommand traces runACommand,
     * verboseProperties traces getProcessPID, verboseDisplayThreads enables displayProcessThreads,
     * captureCommandOutput diverts this JVM's console during exec, and printDetailedInfo and debug
     * gate the thread report.
     */
    private static boolean verboseOn = verboseOnDefaultValue;
    private static boolean verbose = verboseDefaultValue;
    private static boolean verboseCommand = verboseCommandDefaultValue;
    private static boolean verboseProperties = verbosePropertiesDefaultValue;
    private static boolean verboseDisplayThreads = verboseDisplayThreadsDefaultValue;
    private static boolean verboseOptionsCheck = verboseOptionsCheckDefaultValue;
    private static boolean debug = debugDefaultValue;
    private static boolean printDetailedInfo = printDetailedInfoDefaultValue;
    private static boolean captureCommandOutput = captureCommandOutputDefaultValue;

    /**
     * When true, getProcessPID returns an empty string as soon as it meets a java.vm.vendor
     * property whose value lacks one fixed vendor name.
     */
    private static boolean vendorCheck = true;  // Set to true to Fail if vendor name is not found

    /**
     * Empty means not yet resolved. It holds a pid only after getProcessPID has succeeded.
     */
    private static String thisProcessPID = "";  // A place to cache the this process's pid
    /**
     * Supplies the elapsed-time text for log prefixes and the time strings built into file names;
     * getLogLinePrefix falls back to a plain tag when this is null.
     */
    private static TimeMXBean timeMXBean = TimeMXBeanImpl.getInstance();
    private static final String defaultDateTimeFormatString = "EEE MMM dd HH:mm:ss.SSS zzz yyyy";

    private static final String tmpSuffix = ".tmp";
    private static final String slash = "/";
    /**
     * Evaluates to "/tmp/"; it is the fallback directory when java.io.tmpdir is unset or empty,
     * and the last-resort directory for temp names.
     */
    private static final String slashTmpSlash = slash + "tmp" + slash;

    /**
     * Every console line from this class starts with this prefix: the elapsed-time text followed
     * by the tag when timeMXBean is set, otherwise the tag alone.
     */
    private static String getLogLinePrefix() {
        if (timeMXBean != null)
            return timeMXBean.getElapsedTimeSinceJVMStartSecStr() + " [ThreadOpt] ";
        else
            return "[ThreadOpt] ";
    }

    /**
     * Builds a new SimpleDateFormat on each call because that class is not thread-safe; the
     * pattern gives weekday, month, day, time with milliseconds, zone and four-digit year.
     */
    public static String getDate() {
        return (new java.text.SimpleDateFormat(defaultDateTimeFormatString)).format(new java.util.Date(java.lang.System.currentTimeMillis()));
    }

    /**
     * Requests a thread dump by sending SIGQUIT (kill -3) to this JVM's own pid. The JVM prints
     * the dump when it handles the signal, so the End line can appear before the dump. Does
     * nothing unless the vdt option was given.
     */
    public static void displayProcessThreads() {
        // Note - the thread dump is printed by the JVM later, when the signal is processed
        if (verboseDisplayThreads) {
            java.lang.System.out.println(getLogLinePrefix() + " Display Java process threads: Start");
            List<String> stdout = new ArrayList<String>();
            // runACommand requires an output list, but this method does not read it.
            runACommand("kill -3 " + getProcessPID(), stdout);
            java.lang.System.out.println(getLogLinePrefix() + " Display Java process threads: End (will display when signal processed)");
        }
    }

    /**
     * Returns this JVM's pid as a string, or an empty string when the runtime bean cannot be read
     * or the vendor check rejects the JVM. Once a pid is found it is cached in thisProcessPID, and
     * later calls return it without touching the management beans.
     */
    public static String getProcessPID() {
        if ((thisProcessPID != null) && (!thisProcessPID.equals(""))) {
            return thisProcessPID;  // this is a cached value - return if not empty
        }
        Map systemProperties = null;
        RuntimeMXBean proxy = null;
        try {
            // Reads the system properties through an MBean-server proxy of the Runtime bean; any
            // failure in creating the proxy or in the call leads to the empty-string return below.
            proxy = ManagementFactory.newPlatformMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), "java.lang:type=Runtime", RuntimeMXBean.class);
            systemProperties = proxy.getSystemProperties();
        } catch (Exception ex) {
            return ""; // empty rather than null, so "null" never ends up in command lines
        }

        // Iterates over a snapshot of the keys; with the vprop option, every property is printed
        // as it is visited.
        Object[] keys = systemProperties.keySet().toArray();
        for (Object key : keys) {
            if (verboseProperties) java.lang.System.out.println(getLogLinePrefix() + key.toString() + " = " + systemProperties.get(key));
            // String.matches tests the whole key, so a key that merely contains this name is not
            // taken.
            if (key.toString().matches("sun.java.launcher.pid")) {
                // Keeps the text after the last '=', or the whole value when there is none,
                // because lastIndexOf then returns -1; e.g. "12345" gives substring(0) = "12345".
                thisProcessPID = ((String) systemProperties.get(key)).substring(((String) systemProperties.get(key)).lastIndexOf("=") + 1);
                if (verboseProperties) java.lang.System.out.println(getLogLinePrefix() + "Java process pid is " + thisProcessPID);
            }
            if (vendorCheck) {
                if (key.toString().matches("java.vm.vendor")) {
                    // The vendor value may contain the expected vendor text anywhere; if it does
                    // not, the lookup returns empty at once.
                    if (!((String) systemProperties.get(key)).matches(".*Azul Systems.*")) {
                        if (verboseProperties) java.lang.System.out.println(getLogLinePrefix() + "Completed.");
                        return "";
                    }
                }
            }
        }

        // e.g. a runtime name of "4242@node1" splits to "4242"; this path is taken when the
        // launcher property was not found.
        if (thisProcessPID.isEmpty()) {
            // Fall back to the runtime name, which has the form pid@host
            thisProcessPID = java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        }

        if (verboseProperties) java.lang.System.out.println(getLogLinePrefix() + "This is process: " + thisProcessPID);
        return thisProcessPID;
    }

    /**
     * Returns the current epoch milliseconds on the first line, then one line per frame of the
     * calling thread's stack.
     */
    public static String stackTraceString() {
        StringBuilder result = new StringBuilder();
        long now = System.currentTimeMillis();

        result.append(now + "\n");

        StackTraceElement[] s = Thread.currentThread().getStackTrace();
        for (StackTraceElement ste : s) {
            result.append(ste.toString());
            result.append("\n");
        }
        return result.toString();
    }

    /**
     * Appends the current stack trace to the shared local log file and opens that file on first
     * use; write or flush failures are reported on stderr and otherwise ignored.
     */
    static void printStackTraceToFile() {
        try {
            String times = stackTraceString();
            if (bufferedWriter == null) {
                openLocalLoggingFile();
            }
            // openLocalLoggingFile returns null and prints an error when opening fails; in that
            // case the trace is dropped.
            if (bufferedWriter == null) {
                return;
            }
            bufferedWriter.write(times);
            // Flushing after each trace puts it in the file right away instead of leaving it in
            // the writer's buffer.
            bufferedWriter.flush();
        } catch (IOException e) {
            java.lang.System.err.println(getLogLinePrefix() + "Utils.printStackTrace: ERROR while trying to print stack trace.");
        }
    }
    /**
     * Gives each log file name a sequence number. It is incremented while the name is built, so
     * attempts that fail to open also use up a number.
     */
    private static int iter = 0;

    /**
     * The single writer shared by openLocalLoggingFile and printStackTraceToFile; it stays null
     * until a file has been opened.
     */
    private static BufferedWriter bufferedWriter = null;
    /**
     * Initial capacity only; ByteArrayOutputStream grows past it when more console output is
     * captured.
     */
    private static final int byteArrayOutputStreamSize = 10000;         // needed for PrintStream to redirect subprocess stdout and stderr
    /**
     * runACommand returns this value unchanged whenever an exception ends the run before the exit
     * code is read.
     */
    private static final int processExitValueNotSet = 1018101;          // value does not matter - just needs to be set to something initially

    /**
     * Returns the open writer if there is one. Otherwise it creates a file named from the
     * elapsed-time text, the pid and the next iter value, so a first open ends in
     * "_pid_<pid>_1.log". On IOException it prints an error and returns null, and bufferedWriter
     * stays null, so the next call tries again with a higher number.
     */
    private static BufferedWriter openLocalLoggingFile() {
        if (bufferedWriter != null) return bufferedWriter;

        try {
            String filename = "threadOpt_local_log_"
                    + timeMXBean.convertElapsedTimeSinceJVMStartSecToYearMonthDayPlusTimeString(TimeUtils.getUptimeMillis())
                    + "_pid_" + getProcessPID() + "_" + ++iter + ".log";
            File file = new File(filename);
            // FileWriter truncates any existing file of the same name; the relative name is
            // resolved against the current working directory.
            FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
            bufferedWriter = new BufferedWriter(fileWriter);
        } catch (IOException e) {
            java.lang.System.err.println(getLogLinePrefix() + "Utils.openLocalLoggingFile: ERROR");
            return null;
        }
        return bufferedWriter;
    }

    /**
     * Returns a temp path that no file occupies, made unique by a random UUID in the prefix.
     * createTempFile is used to get a name in the JVM's temp directory, and the file it creates is
     * deleted before returning, so the caller must create the file itself; main does this with
     * find -fprint. On the last-resort branch no file exists, so deleteFile prints a failed-delete
     * error on stderr.
     */
    public static String createUniqueTempPathSlashFileName() {
        String tmpEnvVar;
        String path = null;
        // The UUID keeps the name distinct even on the fallback branches that do not use
        // createTempFile.
        String prefix = "zing_threadopt" + "_" + java.util.UUID.randomUUID() + "_";

        tmpEnvVar = java.lang.System.getProperty("java.io.tmpdir"); // get tmp directory from server environment
        if ((tmpEnvVar == null) || (tmpEnvVar.equals(""))) {
            tmpEnvVar = slashTmpSlash; // Use the OS default temporary directory if the property is not set
        }

        try {
            java.io.File file = null;
            // createTempFile adds its own random characters between prefix and suffix and creates
            // the empty file; it throws IOException if the directory is missing or not writable.
            file = java.io.File.createTempFile(prefix, tmpSuffix, new File(tmpEnvVar));
            if (file != null) {
                // The name is joined with an explicit slash, so a tmpdir that ends in '/' gives a
                // double slash, which path lookup treats as a single slash.
                path = tmpEnvVar + slash + file.getName();
            } else {
                path = slashTmpSlash + prefix + tmpSuffix;
            }
        } catch (IOException e) {
            // Fall back to creating default file name if file not created
            java.io.File file = null;
            try {
                // Second attempt, in /tmp/, after the configured directory failed.
                file = java.io.File.createTempFile(prefix, tmpSuffix, new File(slashTmpSlash));
                if (file != null) {
                    path = slashTmpSlash + file.getName();
                } else {
                    path = slashTmpSlash + prefix + tmpSuffix;
                }
            } catch (IOException e1) {
                // Last resort: builds the name without creating a file.
                path = slashTmpSlash + prefix + tmpSuffix;
            }
        }
        // Only the unique name is wanted; the created file itself is removed
        deleteFile(path);
        return path;
    }

    /**
     * Builds a log path in java.io.tmpdir (or /tmp/) from the header, the time text for uptime_ms
     * and the pid, without creating any file. No random part is added, so the same header, time
     * text and pid always give the same name.
     */
    public static String createSlashTmpSlashFileName(String header, double uptime_ms) {
        String temp_file_name = "zing_threadopt" + "_" + header + "_"
                + timeMXBean.convertElapsedTimeSinceJVMStartSecToYearMonthDayPlusTimeString(uptime_ms)
                + "_pid_" + getProcessPID() + ".log";

        String TMPDIR_dir = java.lang.System.getProperty("java.io.tmpdir"); // get tmp directory from server environment
        if ((TMPDIR_dir == null) || (TMPDIR_dir.equals("")))
            TMPDIR_dir = slashTmpSlash;    // Use the OS default temporary directory - use /tmp/ as backup

        // The last character decides whether a separator is needed; e.g. "/var/tmp" gets "/"
        // appended, while "/tmp/" is used as it is.
        String last_character = TMPDIR_dir.substring(TMPDIR_dir.length() - 1);
        String full_path_file_name;
        if (last_character.equals("/")) {
            full_path_file_name = TMPDIR_dir + temp_file_name;
        } else {
            full_path_file_name = TMPDIR_dir + "/" + temp_file_name;
        }
        return full_path_file_name;
    }

    /**
     * Deletes the named file and reports failure only on stderr. File.delete also returns false
     * for a missing file, so deleting an absent path prints the error too.
     */
    public static void deleteFile(String fileName) {
        try {
            java.io.File file_handle = new java.io.File(fileName);
            if ((file_handle != null)) {
                if (!file_handle.delete()) {
                    java.lang.System.err.println(getLogLinePrefix() + "ERROR: Unable to delete temporary file: " + fileName);
                }
            }
        } catch (Exception ex) {
            java.lang.System.err.println(getLogLinePrefix() + "ERROR: Unable to delete temporary file: " + fileName);
        }
    }

    /**
     * Runs cmd as an external process, replaces the contents of stdout with the process's stdout
     * lines followed by its stderr lines, and returns the exit status. Runtime.exec(String) splits
     * cmd on whitespace and runs no shell, so quotes, globs, pipes and redirection are not
     * interpreted. Any exception is printed with its stack trace, and the method then returns
     * processExitValueNotSet.
     */
    public static int runACommand(String cmd, List<String> stdout) {

        int exit = processExitValueNotSet;
        try {
            if (verboseCommand) java.lang.System.out.println(getLogLinePrefix() + "runACommand CMD: >" + cmd + "<");
            // Cleared first so that the list holds only this command's output, even when a caller
            // reuses it.
            stdout.clear();
            Process proc = null;

            // PrintStream used to capture this process's stdout and stderr while the command is started
            PrintStream execPs = null;
            // Both console streams are flushed and saved here so they can be restored after the
            // optional capture below.
            java.lang.System.out.flush();
            PrintStream originalStdout = java.lang.System.out;
            java.lang.System.err.flush();
            PrintStream originalStderr = java.lang.System.err;
            ByteArrayOutputStream execBAOS = null;
            // With the cco option, this JVM's own System.out and System.err point at an in-memory
            // buffer while exec runs, so anything printed during process start is collected and
            // shown afterwards; the child's output is not affected.
            if (captureCommandOutput) {      // this code is for debugging
                execBAOS = new ByteArrayOutputStream(byteArrayOutputStreamSize);
                execPs = new PrintStream(execBAOS);
                java.lang.System.setOut(execPs);
                java.lang.System.setErr(execPs);
            }
            try {
                proc = Runtime.getRuntime().exec(cmd);
            } catch (final Exception e) {
                // A command that cannot start must not leave the console captured.
                java.lang.System.setOut(originalStdout);
                java.lang.System.setErr(originalStderr);
                throw e;
            }

            // The saved streams are restored before printing; otherwise the dump would go back
            // into the buffer.
            if (captureCommandOutput) {           // this code is for debugging
                java.lang.System.out.flush();
                java.lang.System.err.flush();
                java.lang.System.setOut(originalStdout);
                java.lang.System.setErr(originalStderr);
                byte[] bytes = execBAOS.toByteArray();
                java.lang.System.out.println(getLogLinePrefix() + "runACommand Runtime exec parent process stdout/stderr output SIZE: " + bytes.length);

                // Echoes the captured bytes one at a time, each cast to char with no charset
                // decoding. Every 120th byte (indices 0, 120, 240, ...) is printed with a prefixed
                // label showing its index, so a 250-byte capture prints three labelled lines.
                int i = 0;
                while (i < bytes.length) {
                    if (i % 120 == 0) {
                        java.lang.System.out.println(getLogLinePrefix() + "runACommand Runtime exec parent process stdout/stderr line: " + i + " | " + (char)bytes[i]);
                    } else {
                        java.lang.System.out.print((char)bytes[i]);
                    }
                    i++;
                }
                java.lang.System.out.flush();
            }

            OutputStream outputStreamToSubProcess = null;
            InputStream errorStreamFromSubProcess = null;
            outputStreamToSubProcess = proc.getOutputStream();  // stdin to sub process
            errorStreamFromSubProcess = proc.getErrorStream();    // stderr from sub process
            // Process names its streams from the parent's side: getOutputStream writes to the
            // child's stdin, and getInputStream reads the child's stdout.
            InputStream inputStreamFromSubProcess = proc.getInputStream();    // stdout from sub process

            String stdoutFromSubProcess = null;
            String stderrFromSubProcess = null;

            // Read stdout from sub process
            BufferedReader bufferedReaderInputStreamFromSubProcess = new BufferedReader(new InputStreamReader(inputStreamFromSubProcess));
            // Reads stdout to end of stream before stderr is read; the lines go into the list in
            // order.
            while ((stdoutFromSubProcess = bufferedReaderInputStreamFromSubProcess.readLine()) != null) {
                stdout.add(stdoutFromSubProcess);
                if (verboseCommand) java.lang.System.out.println(getLogLinePrefix() + "runACommand stdoutFromSubProcess: " + stdoutFromSubProcess);
            }
            bufferedReaderInputStreamFromSubProcess.close();
            // Read stderr from sub process
            BufferedReader bufferedReaderErrorStreamFromSubProcess = new BufferedReader(new InputStreamReader(errorStreamFromSubProcess));
            // Stderr lines come after all stdout lines, so callers such as
            // userHasIndicatedThreadOptShouldExit can look for error messages in the same list.
            while ((stderrFromSubProcess = bufferedReaderErrorStreamFromSubProcess.readLine()) != null) {
                stdout.add(stderrFromSubProcess);   // NOTE: adds errors to the stdout list
                if (verboseCommand) java.lang.System.out.println(getLogLinePrefix() + "runACommand stderrFromSubProcess: " + stderrFromSubProcess);
            }
            bufferedReaderErrorStreamFromSubProcess.close();

            outputStreamToSubProcess.close();   // stdin to sub process
            errorStreamFromSubProcess.close();    // stderr from sub process
            inputStreamFromSubProcess.close();  // stdout from sub process
            // wait for stdout, stderr, and stdin to already be closed
            proc.waitFor();
            // waitFor has returned, so exitValue yields the child's status here without throwing.
            exit = proc.exitValue();
            if (verboseCommand) java.lang.System.out.println(getLogLinePrefix() + "runACommand process exit value: " + exit);
        } catch (final InterruptedException e) {
            java.lang.System.err.println(getLogLinePrefix() + "runACommand Child process terminated");
            e.printStackTrace();
        } catch (final NumberFormatException e) {
            java.lang.System.err.println(getLogLinePrefix() + "runACommand Child process terminated");
            e.printStackTrace();
        } catch (final Exception ex) {
            java.lang.System.err.println(getLogLinePrefix() + "runACommand Child process terminated");
            ex.printStackTrace();
        }
        return exit;
    }

    /**
     *    Using ThreadInfo API, online threads can analyze the state of threads.
     */
    public static void printDetailedThreadStatusInfo() {
        // Prints two tables covering all live threads, then, with debug, a full dump and a
        // per-thread frame listing; nothing is printed without the details option.
        if (printDetailedInfo) {
            java.lang.System.out.println(getLogLinePrefix() + "Threads Detail Output");

            java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // Takes a snapshot of every live thread with at most 100 stack frames each; ids of
            // threads that have ended by now come back as null entries.
            ThreadInfo[] infos = bean.getThreadInfo(bean.getAllThreadIds(), 100);
            java.lang.System.out.println(getLogLinePrefix() + "THREAD STATE");
            java.lang.System.out.println(getLogLinePrefix() + "ThreadId ThreadName LockName BlockedCount WaitedCount");
            for (ThreadInfo info : infos) {
                if (info == null) {
                    continue;    // the thread ended after getAllThreadIds
                }
                java.lang.System.out.println(getLogLinePrefix() +
                        info.getThreadId() + ", " +
                        info.getThreadName() + ", " +
                        info.getLockName() + ", " +
                        info.getBlockedCount() + ", " +
                        info.getWaitedCount());
            }

            java.lang.System.out.println(getLogLinePrefix() + "RESOURCE USAGE");
            java.lang.System.out.println(getLogLinePrefix() + "ThreadId ThreadCPUTime ThreadUserTime");
            // Reuses the snapshot from the first table. getThreadCpuTime and getThreadUserTime
            // report nanoseconds and return -1 when measurement is disabled or the thread is no
            // longer alive.
            for (ThreadInfo info : infos) {
                if (info == null) {
                    continue;    // the thread ended after getAllThreadIds
                }
                java.lang.System.out.println(getLogLinePrefix() +
                        info.getThreadId() + ", " +
                        bean.getThreadCpuTime(info.getThreadId()) + ", " +
                        bean.getThreadUserTime(info.getThreadId()));
            }

            if (debug) {
                // dumpAllThreads(true, true) also collects the locked monitors and ownable
                // synchronizers, with the full stack depth.
                ThreadInfo[] threadInfos = bean.dumpAllThreads(true, true);

                for (ThreadInfo threadInfo : threadInfos) {
                    java.lang.System.out.println(getLogLinePrefix() + "ID: " + threadInfo.getThreadId()
                            + " Name: " + threadInfo.getThreadName()
                            + " State: " + threadInfo.getThreadState());

                    // Getting stack frames
                    StackTraceElement[] stackFrames = threadInfo.getStackTrace();
                        // Each frame is printed once in StackTraceElement form, then again split
                        // into class, method, file and line.
                        for (int s = 0; s < stackFrames.length; s++) {
                            java.lang.System.out.println(getLogLinePrefix() + stackFrames[s].toString()
                                    + " Class: " + stackFrames[s].getClassName()
                                    + " Method: " + stackFrames[s].getMethodName()
                                    + " Filename: " + stackFrames[s].getFileName()
                                    + " Line: " + stackFrames[s].getLineNumber());
                    }
                }
                java.lang.System.out.println(getLogLinePrefix() + "METHODS");
                // Thread.activeCount is an estimate for the current thread group, and enumerate
                // copies at most threads.length threads; slots it does not fill stay null.
                Thread[] threads = new Thread[Thread.activeCount()];
                Thread.enumerate(threads);
                java.lang.System.out.println(getLogLinePrefix() + "Thread Name Method Class Filename Line ");
                for (int s = 0; s < threads.length; s++) {
                    java.lang.System.out.print(getLogLinePrefix() + ", " + s + ", " + threads[s]);
                    // Prints up to 11 frames (q from 0 to 10) per thread, one per line. For a
                    // thread with fewer frames, or an empty slot, the exception thrown inside the
                    // try is swallowed and an empty line is printed instead.
                    for (int q = 0; q <= 10; q++) {
                        try {
                            java.lang.System.out.print(", " + threads[s].getStackTrace()[q].getMethodName());
                            java.lang.System.out.print(", " + threads[s].getStackTrace()[q].getClassName());
                            java.lang.System.out.print(", " + threads[s].getStackTrace()[q].getFileName());
                            java.lang.System.out.print(", " + threads[s].getStackTrace()[q].getLineNumber());
                        } catch (Exception e) {
                        }
                        java.lang.System.out.println("");
                    }
                }
            }

        }
    }


    /**
     * Check for existence of the file that tells ThreadOpt to terminate
     */
    public static boolean userHasIndicatedThreadOptShouldExit() {
        // Returns true unless ls reports that /tmp/threadopt.disable does not exist. runACommand
        // appends stderr to the list, so a missing file gives a line containing "No such file or
        // directory", which sets the flag and makes the method return false. If the file exists,
        // no line matches and the result is true; an empty list, e.g. when the command cannot
        // start, also gives true.
        boolean enableThreadOptCommand = false;
        List<String> stdout = new ArrayList<String>();
        // The match below relies on the exact error text that ls prints for a missing path.
        runACommand("ls /tmp/threadopt.disable", stdout);

        for (int i = 0; i < stdout.size(); i++) {
            if (verbose)
                java.lang.System.out.println(getLogLinePrefix() + "Check for existence of the file that tells ThreadOpt to terminate: " + stdout.get(i));
            if (stdout.get(i).indexOf("No such file or directory") != -1) {
                enableThreadOptCommand = true;
                break;
            } else {
                enableThreadOptCommand = false;
            }
        }
        if (!enableThreadOptCommand) {
            if (verbose) java.lang.System.out.println(getLogLinePrefix() + "ThreadOpt terminated because file /tmp/threadopt.disable found");
        }
        return enableThreadOptCommand == false;
    }

    /**
     * Splits an option string into tokens and passes them to the array form; null or empty input
     * passes null. E.g. "v%details  debug" gives ["v", "details", "debug"], while leading
     * whitespace yields an empty first token that matches no option.
     */
    public static void processOptions(String options) {
        String[] tokens = null;

        if (options != null) {
            if (options.length() > 0) {
                // Split the options on each sequence of one or more whitespace, or on a %
                tokens = options.split("\\s+|%");
            }
        }
        // Call processOptions(String [] options)
        processOptions(tokens);
    }

    /**
     * Sets the static flags from option tokens and, when verbose output is on, echoes the tokens
     * and prints a short summary. Each token is lowercased and tested with String.matches, which
     * must match the whole token, so "v" sets verbose but "vx" sets nothing; only verbose= takes a
     * value.
     */
    public static void processOptions(String[] options) {
        boolean displayUTOptionHeader = true;
        // The singleton receives the token array only while it is uninitialized; later calls reuse
        // that first initialization.
        CommandLineOptions commandLineOptions = CommandLineOptions.getInstance();

        if (!commandLineOptions.isCommandLineOptionsInitialized())
            commandLineOptions.initializeCommandLineOptions(options);

        if (options != null) {
            if (options.length > 0) {
                for (int i = 0; i < options.length; i++) {
                    String option = options[i].toLowerCase();

                    if (option.matches("^voc")) {
                        verboseOptionsCheck = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^vdt")) {
                        verboseDisplayThreads = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^vprop")) {
                        verboseProperties = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^vc")) {
                        verboseCommand = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^verbose=.*")) {
                        // Skips the 8 characters of "verbose=", so "verbose=true" passes "true" to
                        // checkBooleanValue.
                        String verboseOnString = option.substring(8);
                        verboseOn = commandLineOptions.checkBooleanValue(option, verboseOnString);
                    } else if (option.matches("^v")) {     // converts to verbose=true
                        verbose = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^cco")) {
                        captureCommandOutput = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^details")) {
                        printDetailedInfo = true;
                        commandLineOptions.processedOption(option);
                    } else if (option.matches("^debug")) {
                        debug = true;
                        commandLineOptions.processedOption(option);
                    }

                    // Echoing starts only once verbose output is on. With default flags, "details
                    // v" does not echo token 0 but does echo token 1, after the header, which is
                    // printed once per call.
                    if (verboseOn || verbose) {
                        if (displayUTOptionHeader) {
                            displayUTOptionHeader = false;
                            java.lang.System.out.println(getLogLinePrefix() + "Process Utils options");
                        }
                        java.lang.System.out.println(getLogLinePrefix() + "Option to ThreadOpt (UT): " + i + " = " + options[i]);
                    }
                }
            }
        }

        // The summary shows each default in brackets before its current value; the details and
        // debug lines appear only with the voc option.
        if (verboseOn || verbose) {
            String logPrefix = getLogLinePrefix() + "Options and internal variables settings: ";
            java.lang.System.out.println(logPrefix + "Verbose [" + verboseDefaultValue + "] (v): " + verbose);
            if (verboseOptionsCheck) {
                java.lang.System.out.println(logPrefix + "Print detailed info [" + printDetailedInfoDefaultValue + "] (details): " + printDetailedInfo);
                java.lang.System.out.println(logPrefix + "Debug info printing [" + debugDefaultValue + "] (debug): " + debug);
            }
        }
    }

    /**
     * Runs a self-test: it processes args as options, prints the pid, then lists the CPU
     * thread_siblings files under /sys into a unique temp file and prints their contents.
     */
    public static void main(String[] args) {
        java.lang.System.out.println("[ThreadOpt Utils] " + java.lang.System.currentTimeMillis() + " Entry");
        java.lang.System.out.println("[ThreadOpt Utils] " + java.lang.System.currentTimeMillis() + " In main() with arguments: >" + args + "<");
        processOptions(args);
        java.lang.System.out.println("[ThreadOpt Utils] " + java.lang.System.currentTimeMillis() + " Process's PID: " + getProcessPID());

        String tmpFileName = createUniqueTempPathSlashFileName();
        java.lang.System.out.println("[ThreadOpt Utils] " + java.lang.System.currentTimeMillis() + " createUniqueTempPathSlashFileName: " + tmpFileName);

        List<String> stdout = new ArrayList<String>();
        // -fprint creates or truncates tmpFileName and writes each matching path into it, which is
        // why createUniqueTempPathSlashFileName returns only a name.
        runACommand("find /sys/devices/system/cpu -iname thread_siblings -print -fprint " + tmpFileName, stdout);

        List<String> tailOutput = new ArrayList<String>();
        // xargs reads the paths from the file (-a), passes up to 1000 of them per tail call
        // (-n1000) and runs nothing when the file is empty (-r); tail -v puts a header with the
        // file name before each file's lines.
        runACommand("xargs -r -n1000 -a " + tmpFileName + " tail -v ", tailOutput);

        // The temp file can be removed before printing because the output is already held in
        // tailOutput.
        deleteFile(tmpFileName);
        for (int i = 0; i < tailOutput.size(); i++) {
            java.lang.System.out.println("[ThreadOpt Utils] " + java.lang.System.currentTimeMillis() + tailOutput.get(i));
        }
        java.lang.System.out.println("[ThreadOpt Utils] " + java.lang.System.currentTimeMillis() + " Exit");
    }
}
