/*
 * Lazily creates and caches one MBean server. By default this is the JVM's platform server, and
 * subclasses may override createMBeanServer to supply another.
 */
package com.garletia.common.agent.jmx;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;

public class MBeanServerFactory {

    private MBeanServer mBeanServer;

    /**
     * Returns the MBean server, creating it on the first call.
     */
    public synchronized MBeanServer getMBeanServer() {
        if (mBeanServer == null) {
            mBeanServer = createMBeanServer();
        }
        return mBeanServer;
    }

    /**
     * Runs under the getter's lock; a null result makes the next call try again.
     */
    protected MBeanServer createMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

}
