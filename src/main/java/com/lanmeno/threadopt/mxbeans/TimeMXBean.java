/*
 * Reports time since JVM start in milliseconds, seconds and text, and gives the JVM start as Unix
 * millis and as a date string. It also converts elapsed seconds to date strings and sets their
 * format.
 */
package com.lanmeno.threadopt.mxbeans;

public interface TimeMXBean {
	public long getElapsedTimeSinceJVMStartMillis();
	public double getElapsedTimeSinceJVMStartSec();
	public String getElapsedTimeSinceJVMStartSecStr();
	public long getUnixTimeOfJVMStartMillis();
	public String getUnixTimeOfJVMStartAsDateTimeString();
	public String convertElapsedTimeSinceJVMStartSecToDateTimeString(double _elapsedTimeSec);
	public String convertElapsedTimeSinceJVMStartSecToYearMonthDayPlusTimeString(double _elapsedTimeSec);
	public boolean setFormatForDateTimeString(String _format);
	public boolean setFormatForDateTimeStringToDefaultValue();
	public String getVersion();
}
