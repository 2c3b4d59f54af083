package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.TimeMXBean;

import java.lang.management.ManagementPermission;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Provides time and access to the JVM uptime.
 * 
 * <p>MXBean</p>
 * <ul>
 *   <li>The compliant MXBean interface is: <code>TimeMXBean</code></li>
 *   <li>The compliant MXBean class is: <code>TimeMXBeanImpl</code></li>
 * </ul>
 * 
 * @see TimeUtils
 */
public class TimeMXBeanImpl implements TimeMXBean {

    static final private String timeMXBeanVersion = "1.0.0";

    /**
     * Gets the version of the MXBean implementation: <code>TimeMXBeanImpl</code>.
     * The version may be different than the interface defined the the Managed Bean Interface class.
     *
     * @return version
     *
     */
    @Override
    public String getVersion() { return TimeMXBeanImpl.timeMXBeanVersion; }

    /**
     * Created when the class loads. The private constructor keeps this the only instance.
     */
    private static TimeMXBeanImpl _instance = new TimeMXBeanImpl();
    
    /* domain and type attributes */
    private static final String TIME_MXBEAN_DOMAIN_TYPE = "com.lanmeno.threadopt:type=Time";
    /**
     * This SimpleDateFormat pattern uses the default locale and time zone.
     */
    private static final String _defaultDateTimeFormatString = "EEE MMM dd HH:mm:ss.SSS zzz yyyy";

    /**
     * Returns object name instance
     * 
     * @return MXBean object name
     */
    public static ObjectName getObjectName() {
        try {
            return ObjectName.getInstance(TIME_MXBEAN_DOMAIN_TYPE + 
                ",name=time");
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * This setting is static and shared by every caller. It changes only through
     * setFormatForDateTimeString and setFormatForDateTimeStringToDefaultValue.
     */
    private static String _dateTimeFormatString = _defaultDateTimeFormatString;
    private static final String _defaultyyyyMMdd_HHmmss_SSSFormatString = "yyyyMMdd_HHmmss_SSS";

    /**
     * Gets instance of MXBean
     * 
     * @return MXBean implementation
     */
    static TimeMXBeanImpl getInstance() { return _instance; }

    private TimeMXBeanImpl() {}

    @Override
    public long getElapsedTimeSinceJVMStartMillis() {
        return TimeUtils.getUptimeMillis();
    }

    @Override
    public double getElapsedTimeSinceJVMStartSec() {
        return TimeUtils.getUptimeMillis() / 1000.0;
    }

    @Override
    public String getElapsedTimeSinceJVMStartSecStr() {
        // This uses the default locale with three decimals: 12345 ms gives "12.345", and some
        // locales use a comma instead.
        return String.format("%.3f", getElapsedTimeSinceJVMStartSec());
    }

    /**
     * Gets the Unix time of the JVM start in milliseconds
     */
    @Override
    public long getUnixTimeOfJVMStartMillis() {
        return TimeUtils.getStartTimeMillis();
    }

    /**
     * Gets the Unix time of the JVM start as a formatted date/time string
     */
    @Override
    public String getUnixTimeOfJVMStartAsDateTimeString() {
        try {
            long unixTime = getUnixTimeOfJVMStartMillis();
            Date date = new Date(unixTime);
            // A new formatter is made on each call, so none is shared between threads. A bad
            // pattern throws IllegalArgumentException, which is caught and turned into "".
            SimpleDateFormat sdf = new SimpleDateFormat(_dateTimeFormatString);
            return sdf.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String convertElapsedTimeSinceJVMStartSecToDateTimeString(double elapsedTimeSinceJVMStartSec) {
        return convertElapsedTimeSinceJVMStartFormattedDateTimeString(elapsedTimeSinceJVMStartSec, _dateTimeFormatString);
    }

    @Override
    public String convertElapsedTimeSinceJVMStartSecToYearMonthDayPlusTimeString(double elapsedTimeSinceJVMStartSec) {
        return convertElapsedTimeSinceJVMStartFormattedDateTimeString(elapsedTimeSinceJVMStartSec, _defaultyyyyMMdd_HHmmss_SSSFormatString);
    }

    private String convertElapsedTimeSinceJVMStartFormattedDateTimeString(double elapsedTimeSinceJVMStartSec, String formatString) {
        try {
            // Negative input is treated as zero, which gives the JVM start time itself.
            if (elapsedTimeSinceJVMStartSec < 0.0) {
                elapsedTimeSinceJVMStartSec = 0.0;
            }
            long unixTimeOfStartMillis = getUnixTimeOfJVMStartMillis();

            long unixTimeToClient = 0L;
            
            /* 
             * We do this ugly math to avoid overflow with small margin of error
             */
            double maxSec = ((double) Long.MAX_VALUE - unixTimeOfStartMillis - 1.0) / 1000.0;
            if (elapsedTimeSinceJVMStartSec > maxSec) {
                unixTimeToClient = Long.MAX_VALUE - unixTimeOfStartMillis;
            } else {
                double elapsedTimeSinceJVMStartMillisD = elapsedTimeSinceJVMStartSec * 1000.0;
                // The cast truncates toward zero: 2.5 s gives 2500.0005 ms, which becomes 2500.
                unixTimeToClient = (long) (elapsedTimeSinceJVMStartMillisD + 0.0005F);
            }

            Date date = new Date(unixTimeOfStartMillis + unixTimeToClient);
            SimpleDateFormat sdf = new SimpleDateFormat(formatString);
            return sdf.format(date);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean setFormatForDateTimeString(String format) {

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }

        // The format must be non-null and longer than two characters, so "yyyy" is accepted and
        // "yy" is not. It is not checked as a pattern here; a bad one makes the formatting methods
        // return "".
        if (format != null && format.length() > 2) {
            _dateTimeFormatString = format;
            return true;
        }
        return false;
    }

    @Override
    public boolean setFormatForDateTimeStringToDefaultValue() {

        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkPermission(new ManagementPermission("control"));
        }
        // Resetting to the default always succeeds.
        _dateTimeFormatString = _defaultDateTimeFormatString;
        return true;
    }

}
