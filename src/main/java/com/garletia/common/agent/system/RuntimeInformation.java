/*
 * Serializable JavaBean holding one snapshot of JVM and operating-system facts: VM name, vendor
 * and version, start time and uptime, OS name and architecture, processor count, and heap used and
 * maximum. It only stores what its setters receive. Callers such as RuntimeInfoAccessorBean fill
 * it in.
 */
package com.garletia.common.agent.system;

import java.io.Serializable;

/**
 * Information about the running JVM and its operating system.
 */
public class RuntimeInformation implements Serializable {

    /**
     * An explicit UID keeps serialization from depending on a computed value; change it when the
     * fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String vmName;
    private String vmVendor;
    private String vmVersion;
    /**
     * Milliseconds since the epoch when filled from RuntimeMXBean.
     */
    private long startTime;
    /**
     * Milliseconds since the JVM started when filled from RuntimeMXBean.
     */
    private long uptime;
    private String osName;
    private String osArch;
    private int availableProcessors;
    /**
     * Bytes of heap in use at the moment the snapshot was taken.
     */
    private long heapUsed;
    /** -1 when undefined. */
    private long heapMax;

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public String getVmVendor() {
        return vmVendor;
    }

    public void setVmVendor(String vmVendor) {
        this.vmVendor = vmVendor;
    }

    public String getVmVersion() {
        return vmVersion;
    }

    public void setVmVersion(String vmVersion) {
        this.vmVersion = vmVersion;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public void setAvailableProcessors(int availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    public long getHeapUsed() {
        return heapUsed;
    }

    public void setHeapUsed(long heapUsed) {
        this.heapUsed = heapUsed;
    }

    public long getHeapMax() {
        return heapMax;
    }

    public void setHeapMax(long heapMax) {
        this.heapMax = heapMax;
    }

}
