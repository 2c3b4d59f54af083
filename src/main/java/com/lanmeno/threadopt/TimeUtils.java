/*
 * Reads the JVM start time (epoch milliseconds) and uptime (milliseconds) from the runtime
 * management bean, which is fetched once when the class loads.
 */
package com.lanmeno.threadopt;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Internal time utilities.
 */
public class TimeUtils {

    private static RuntimeMXBean runtimeMXBean=ManagementFactory.getRuntimeMXBean();

    public static long getStartTimeMillis() {
        return runtimeMXBean.getStartTime(); // epoch
    }

    public static long getUptimeMillis() {
        return runtimeMXBean.getUptime();
    }

}
