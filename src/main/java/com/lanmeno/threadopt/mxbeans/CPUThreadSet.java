/*
 * Labels the four CPU thread sets a thread can run on, with each constant overriding toString, and
 * maps a stored ordinal back to that label.
 */
package com.lanmeno.threadopt.mxbeans;

public enum CPUThreadSet {
	NOT_RUNNING {
		public String toString() {
			return "Not Running";
		}
	},
	LOW_CPU_TIME_CONSUMER_CPU_THREADS {
		public String toString() {
			return "CPU Threads for Low CPU Time Consumers";
		}
	},
	HIGH_CPU_TIME_CONSUMER_CPU_THREADS {
		public String toString() {
			return "CPU Threads for High CPU Time Consumers";
		}
	}, 
	ALL_CPU_THREADS {
		public String toString() {
			return "All CPU Threads";
		}
	};
	/**
	 * Ordinal 2 yields the high-consumer label, while anything outside 0 to 3, such as 4 or -1,
	 * yields UNKNOWN.
	 */
	public static String toString(int ordinal) {
		if (NOT_RUNNING.ordinal() == ordinal) {
			return NOT_RUNNING.toString();
		}
		else if (LOW_CPU_TIME_CONSUMER_CPU_THREADS.ordinal() == ordinal) {
			return LOW_CPU_TIME_CONSUMER_CPU_THREADS.toString();
		}
		else if (HIGH_CPU_TIME_CONSUMER_CPU_THREADS.ordinal() == ordinal) {
			return HIGH_CPU_TIME_CONSUMER_CPU_THREADS.toString();
		}
		else if (ALL_CPU_THREADS.ordinal() == ordinal) {
			return ALL_CPU_THREADS.toString();
		}
		return "UNKNOWN";
	}
}
