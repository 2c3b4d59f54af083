/*
 * Read-only getters for one thread: per-set counts, a total, its current CPUThreadSet, first and
 * last seen seconds, and its name.
 */
package com.lanmeno.threadopt.mxbeans;

public interface ProcessThreadAffinityStatisticsMBean {
	Integer getThreadID();
	Integer getOnLowCPUTimeConsumerSet(); 
	Integer getOnHighCPUTimeConsumerSet();
	Integer getOnAllCPUThreads();
	Integer getTotal();
	CPUThreadSet getCurrentCPUThreadSet();
	Long getFirstSeenSecs();
	Long getLastSeenSecs();
	String getThreadName();
}
