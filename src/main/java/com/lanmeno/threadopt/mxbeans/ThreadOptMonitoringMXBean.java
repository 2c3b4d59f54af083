/*
 * Exposes over JMX the monitoring settings as get/set pairs: seconds between CPU snapshots, how
 * many historical snapshots to keep, and a percent CPU-time threshold.
 */
package com.lanmeno.threadopt.mxbeans;

import javax.management.MXBean;

@MXBean
public interface ThreadOptMonitoringMXBean {
	public String getVersion();
	void setTimeIntervalBetweenPerfSnapshotsSecs(int TimeIntervalBetweenPerfSnapshotsSecs);
	int getTimeIntervalBetweenPerfSnapshotsSecs();

	void setNumberOfHistoricalThreadCPUSnapshotsToSave(int numSnapshots);
	int getNumberOfHistoricalThreadCPUSnapshotsToSave();
	
	void setPercentCPUTimeUseThreshold(int csPercent);
	int getPercentCPUTimeUseThreshold();
}
