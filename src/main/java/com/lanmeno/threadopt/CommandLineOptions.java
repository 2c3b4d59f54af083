package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Process-wide record of the option tokens given and of which were accepted or rejected.
 * finalProcessingOfCommandLineOptions compares the two and ends the JVM on any mismatch or error.
 */
public class CommandLineOptions {

    // Options passed to the program, stored in lower case
    private String[] _args = null;

    /**
     * Holds tokens exactly as passed to processedOption. They must equal the lower-cased entries
     * of _args to count as recognized. Options that failed are never added here.
     */
    private List<String> _processedOptions = new ArrayList<String>();
    private List<Error> _processedOptionsWithErrors = new ArrayList<Error>();

    /**
     * Singleton instance.
     */
    private static CommandLineOptions _instance = new CommandLineOptions();

    /**
     * Fetched once when the eager singleton is built. getLogLinePrefix allows for it being null.
     */
    private TimeMXBean timeMXBean = TimeMXBeanImpl.getInstance();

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

    static CommandLineOptions getInstance() {
        return _instance;
    };

    private CommandLineOptions() {
    }

    /**
     * Stores a lower-cased copy so the unrecognized-option check ignores case. Null or no
     * arguments leave an empty array, which still counts as initialized.
     */
    public void initializeCommandLineOptions(String[] args) {
        if ((args == null) || (args.length == 0)) {
            // No options given
            _args = new String[0];
        } else {
            int args_length = args.length;
            _args = new String[args_length];

            for (int i = 0; i < args_length; i++) {
                _args[i] = args[i].toLowerCase();
            }
        }
    }

    /**
     * True after any initialize call, even one with no arguments. Callers that initialize only
     * when this is false therefore keep the first argument list.
     */
    public boolean isCommandLineOptionsInitialized() {
        return _args != null;
    }

    /**
     * Method to set the processed option
     *
     * @param option - The command line option that was processed
     */
    public void processedOption(String option) {
        _processedOptions.add(option);
    }

    /**
     * Records an option whose processing failed
     *
     * @param option       - The command line option that was processed
     * @param errorMessage - The reason the option is invalid
     */
    public void processedOptionHasError(String option, String errorMessage) {
        Error error = new Error(option, errorMessage);
        _processedOptionsWithErrors.add(error);
    }

    /**
     * Checks if a string value is true or false
     * @param option - The option being processed
     * @param value - String value being converting to true or false value
     * @return the boolean value, false when the value is invalid
     */
    public boolean checkBooleanValue(String option, String value) {
        // Accepts only the exact lower-case spellings t, true, f and false, and records the whole
        // option token on success. Anything else, including null, empty or "TRUE", records an
        // error and returns false. The caller cannot tell that apart from a valid false.
        boolean returnbooleanvalue = false;

        if ((value != null) && (value.length() > 0)) {
            if (value.equals("f") || value.equals("false")) {
                returnbooleanvalue = false;
                processedOption(option);
            } else if (value.equals("t") || value.equals("true")) {
                returnbooleanvalue = true;
                processedOption(option);
            } else {
                processedOptionHasError(option, "Value must be true or false");
            }
        } else {
            processedOptionHasError(option, "Value must be true or false");
        }

        return returnbooleanvalue;
    }

    /**
     * Converts a date string of the form: yyyy-MM-dd-HH:mm:ss to milliseconds of time
     * since now.  If the date string represents a date in the past, then a value of zero
     * is returned
     *
     * @param option     - The option to ThreadOpt being set
     * @param dateString - String containing the date and time to convert
     * @return - long value in msecs
     */
    public long dateAndTimeToMilliseconds(String option, String dateString) {

        // When the date and time string represents a date in the past, a zero is used instead.
        long delayMilliseconds = 0;

        try {
            // A full yyyy-MM-dd-HH:mm:ss value is 19 characters, and anything of 16 or fewer is
            // rejected before parsing.
            if ((dateString != null) && (dateString.length() > 16)) {
                // We will need "now" for the base time value used to calculate delay till start
                long currentTimeMilliSeconds = System.currentTimeMillis();

                Date dateFormatted = null;

                String dateFormat = "yyyy-MM-dd-HH:mm:ss";
                // Parsed in the default time zone with lenient parsing, so out-of-range fields
                // roll over instead of failing. Text the pattern cannot read throws ParseException
                // and lands in the catch.
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                dateFormatted = format.parse(dateString);
                if (dateFormatted != null) {
                    // The result is a delay from now, not an absolute time: a value one hour ahead
                    // gives about 3,600,000. A past time is clamped to 0 and recorded as an error.
                    delayMilliseconds = dateFormatted.getTime() - currentTimeMilliSeconds;
                    if (delayMilliseconds < 0) {
                        delayMilliseconds = 0;
                        processedOptionHasError(option, "Provided date string not valid, must be greater than zero.");
                    } else {
                        processedOption(option);
                    }
                } else {
                    processedOptionHasError(option, "Provided date string not valid, must be in format " + dateFormat);
                }
            } else {
                processedOptionHasError(option, "Provided date string not valid, must be in format " + "yyyy-MM-dd-HH:mm:ss");
            }
        } catch (Exception e) {
            processedOptionHasError(option, "Provided time string not valid, must be in format " + "yyyy-MM-dd-HH:mm:ss or other error has occurred.");
        }

        // Return back final result
        return delayMilliseconds;
    }

    /**
     * Converts string of the form: HH:mm:ss or H:mm:ss to milliseconds
     *
     * @param option     - The option to ThreadOpt being set
     * @param timeString - String containing the time value
     * @return - long value in msecs
     */
    public long hoursMinutesSecondsToMilliseconds(String option, String timeString) {
        long timeMilliseconds = 0;

        try {
            // At least six characters are needed; H:mm:ss has seven.
            if ((timeString != null) && (timeString.length() > 5)) {
                Date dateFormatted = null;

                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat format = new SimpleDateFormat(dateFormat);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Prefixing the epoch day and parsing in UTC makes getTime() equal the duration
                // itself: "01:30:05" becomes 1970-01-01 01:30:05 UTC, which is 5,405,000 ms.
                String epochDayTimeString = "1970-01-01 " + timeString;

                dateFormatted = format.parse(epochDayTimeString);
                if (dateFormatted != null) {
                    timeMilliseconds = dateFormatted.getTime();
                    if (timeMilliseconds < 0) {
                        timeMilliseconds = 0;
                        processedOptionHasError(option, "Provided time string not valid, must be greater than zero.");
                    } else {
                        processedOption(option);
                    }
                } else {
                    processedOptionHasError(option, "Provided time string >" + timeString + "< not valid, must be in format " + "HH:mm:ss" + ".");
                }
            } else {
                processedOptionHasError(option, "Provided time string not valid, must be in format " + "HH:mm:ss" + ".");
            }
        } catch (Exception e) {
            processedOptionHasError(option, "Provided time string not valid, must be in format " + "HH:mm:ss" + " or other error has occurred.");
        }

        // Return back final result
        return timeMilliseconds;
    }

    /**
     * Converts value in seconds to number of milliseconds.
     *
     * @param option - The option to ThreadOpt being set
     * @param value  - String representing the number of seconds as a floating point number
     * @return - long value in msecs
     */
    public long stringFloatInSecondsToMilliseconds(String option, String value) {
        long millis = 0;

        String errorReason = "";
        try {
            if ((value != null) && (value.length() > 0)) {
                float floatValue = Float.parseFloat(value);

                // Negative values and values above roughly 100 years in seconds are rejected
                float maxSeconds = 100.0f * 365 * 24 * 60 * 60;
                // maxSeconds is 3,153,600,000 seconds.
                if ((floatValue > maxSeconds) || (floatValue < 0)) {
                    errorReason = "Provided time in seconds: " + floatValue + " must be a positive value less than: " + maxSeconds;
                    processedOptionHasError(option, errorReason);
                } else {
                    // Add 0.5f to the final result to handle the truncation to long value when converting
                    millis = (long) ((floatValue * 1000) + 0.5f);
                    processedOption(option);
                }
            } else {
                errorReason = "Invalid value for time (seconds) for option: " + option + " Value is: " + ">" + value + "<";
                processedOptionHasError(option, errorReason);
            }
        } catch (Exception e) {
            errorReason = "Invalid value for time (seconds) for option: " + option + " Value is: " + ">" + value + "<";
            processedOptionHasError(option, errorReason);
        }

        // Return back final result
        return millis;
    }

    /**
     * Final processing of command line options
     */
    public void finalProcessingOfCommandLineOptions() {
        // Any token never passed to processedOption counts as unrecognized, so an option that
        // failed is printed both as unrecognized and with its reason. Any finding prints to stderr
        // and calls System.exit(1). With no findings, or when initializeCommandLineOptions was
        // never called, it returns normally.
        boolean errorFound = false;
        Set<String> differenceOfSets = null;

        // Unrecognized options test:  Will exit the JVM process if any unrecognized option is found
        if (_args != null) {
            if (_args.length >= 1) {
                // Get all individual options
                Set<String> allOptionsSet = new HashSet<String>(Arrays.asList(_args));

                // Get all of the options that were processed
                Set<String> processedOptionsSet = new HashSet<String>(_processedOptions);

                differenceOfSets = allOptionsSet;

                if ((processedOptionsSet == null) || (processedOptionsSet.size() == 0)) {
                    // No processing necessary
                } else {
                    // Removing from allOptionsSet directly leaves _args untouched, because the set
                    // is a fresh copy of it.
                    differenceOfSets.removeAll(processedOptionsSet);
                }

                if (differenceOfSets != null) {
                    Iterator<String> it = differenceOfSets.iterator();
                    while (it.hasNext()) {
                        String unrecognizedOption = it.next();
                        System.err.println("ThreadOpt: ERROR: Unrecognized option: " + unrecognizedOption);
                        errorFound = true;
                    }
                }

                Iterator<Error> it;

                // If any errors.  Tell what they were before exiting.
                it = _processedOptionsWithErrors.iterator();
                while (it.hasNext()) {
                    Error errorOption = it.next();
                    System.err.println(getLogLinePrefix() + "ERROR: Error encountered while processing option: " + errorOption.getOption() + " Reason: " + errorOption.getErrorMessage());
                    errorFound = true;
                }

                if (errorFound) {
                    System.err.println(getLogLinePrefix() + "ERROR: Process is exiting because command line options to ThreadOpt are incorrect.");
                    System.exit(1);
                }
            }
        }
    }

}
