/*
 * Read-only getters that pair a thread's ID and name with its CPU time use.
 */
package com.lanmeno.threadopt.mxbeans;

public interface ThreadIDCPUTimeNameMBean {
	Integer getThreadID();
	Integer getThreadCPUTimeUse();
	String getThreadName();
}
