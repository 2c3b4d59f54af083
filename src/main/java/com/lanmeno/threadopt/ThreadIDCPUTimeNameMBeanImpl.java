package com.lanmeno.threadopt;

import com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean;

/**
 * A bean that presents the CPU used by a thread. This bean includes the ThreadID, CPU time used
 * by a thread. It is used to package up a list of CPU time used by threads when <code>getters</code>
 * in <code>ThreadOptMXBeanImpl</code> are called.
 * 
 * <p>MXBean</p>
 * <ul>
 *   <li>The compliant MXBean interface is:  <code>ThreadIDCPUTimeNameMBean</code></li>
 *   <li>The compliant MXBean class is: <code>ThreadIDCPUTimeNameMBeanImpl</code></li>
 * </ul>
 * 
 * @see ThreadIDCPUTimeNameMBean
 * @see ThreadOptMXBeanImpl
 */
public class ThreadIDCPUTimeNameMBeanImpl implements ThreadIDCPUTimeNameMBean {
   
    /**
     * This is the version of the implementation, which is kept separately from the interface's
     * version.
     */
    static final private String ThreadIDCPUTimeNameMBeanVersion = "1.0.0";

    /**
     * Gets the version of the MXBean implementation: <code>ThreadIDCPUTimeNameMBeanImpl</code>.
     * The version may be different than the interface defined the the Managed Bean Interface class.
     *
     * @return version
     *
     */
    public String getVersion() { return ThreadIDCPUTimeNameMBeanVersion; }

    /**
     * These defaults apply only when an instance is built with the private no-argument
     * constructor.
     */
    private Integer _threadID = 0;
    private Integer _threadCPUTimeUse = 0;
    private String  _threadName = "";
    
    /**
     * <p>Not used.</p>
     */
    @SuppressWarnings("unused")
    private ThreadIDCPUTimeNameMBeanImpl() {
    }
    
    /**
     * <p>Constructs an instance.<p>
     *
     * @param threadID ID of the thread
     * @param threadCPUTimeUse CPU time used by the thread
     * @param threadName name of the thread
     */
    public ThreadIDCPUTimeNameMBeanImpl(Integer threadID, Integer threadCPUTimeUse, String threadName) {
        // Values are stored exactly as given, nulls included, so the Integer getters can return
        // null.
        _threadID = threadID;
        _threadCPUTimeUse = threadCPUTimeUse;
        _threadName = threadName;
    }
    
    /* (non-Javadoc)
     * @see com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean#getThreadID()
     */
    @Override
    public Integer getThreadID() { return _threadID; }
    
    /* (non-Javadoc)
     * @see com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean#getThreadCPUTimeUse()
     */
    @Override
    public Integer getThreadCPUTimeUse() { return _threadCPUTimeUse; }
    
    /* (non-Javadoc)
     * @see com.lanmeno.threadopt.mxbeans.ThreadIDCPUTimeNameMBean#getThreadName()
     */
    @Override
    public String getThreadName() { return _threadName; }

}
