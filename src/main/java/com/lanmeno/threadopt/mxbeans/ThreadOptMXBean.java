/*
 * Exposes over JMX the affinity placement settings (CPU-time threshold, interval between passes,
 * an all-CPU-threads switch, name regexes forcing the low or high class), an operation to run a
 * pass now, and read-only per-thread and per-set figures.
 */
package com.lanmeno.threadopt.mxbeans;

import java.util.List;
import java.util.Map;

import javax.management.MXBean;

@MXBean
public interface ThreadOptMXBean {
	void setLowToHighCPUTimeUseThresholdSecs(int lowToHighCPUTimeUseThresholdSecs);
	int getLowToHighCPUTimeUseThresholdSecs();
	void setTimeIntervalBetweenAffinitySettingsSecs(int timeIntervalBetweenAffinitySettingsSecs);
	int getTimeIntervalBetweenAffinitySettingsSecs();
	void doThreadAffinitySettingsNow();
	void setAffinitySetToAllCPUThreadsForEveryApplicationThread(boolean affinitySetToAllCPUThreadsForEveryApplicationThread);
	boolean isAffinitySetToAllCPUThreadsForEveryApplicationThread();
	void setRegExpThreadNameMatchForcesToLowCPUTime(String regExpThreadFilterName);
	String getRegExpThreadNameMatchForcesToLowCPUTime();
	void setRegExpThreadNameMatchForcesToHighCPUTime(String regExpThreadFilterName);
	String getRegExpThreadNameMatchForcesToHighCPUTime();
	public String getVersion();
	
	Map<Integer, Integer> getCPUTimeUseForAllThreads();
	List<ThreadIDCPUTimeNameMBean> getCPUTimeUseForAllThreadsList();
	List<ProcessThreadAffinityStatisticsMBean> getAffinityStatisticsForAllThreadsList();
	
	int getThreadsNotRunnning();
	int getThreadsRunningOnCPUThreadsForLowCPUTimeConsumers();
	int getThreadsRunningOnCPUThreadsForHighCPUTimeConsumers();
	int getThreadsRunningOnAllCPUThreads();
}
