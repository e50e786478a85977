/*
 * Serializable JavaBean describing the server: application and configuration base paths, server
 * info, system properties, a nested RuntimeInformation, and JVM memory figures. The memory figures
 * have no setters. The constructor captures them once from Runtime when asked; otherwise they stay
 * 0.
 */
package com.garletia.common.agent.system;

import java.io.Serializable;
import java.util.Map;

/**
 * Information about the server and its JVM.
 */
public class SystemInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appBase;
    private String configBase;
    private String serverInfo;
    /**
     * A raw Map, so no key or value types are enforced.
     */
    private Map systemProperties;
    private RuntimeInformation runtimeInformation;
    private long freeMemory;
    private long totalMemory;
    private long maxMemory;

    /**
     * @param recordMemory true to record the JVM's free, total and max memory now
     */
    public SystemInformation(boolean recordMemory) {
        // With false, all three memory fields keep their default of 0, so 0 means not recorded
        // rather than no memory.
        if (recordMemory) {
            Runtime runtime = Runtime.getRuntime();
            freeMemory = runtime.freeMemory();
            totalMemory = runtime.totalMemory();
            // Runtime reports Long.MAX_VALUE here when the JVM has no memory limit.
            maxMemory = runtime.maxMemory();
        }
    }

    public String getAppBase() {
        return appBase;
    }

    public void setAppBase(String appBase) {
        this.appBase = appBase;
    }

    public String getConfigBase() {
        return configBase;
    }

    public void setConfigBase(String configBase) {
        this.configBase = configBase;
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(String serverInfo) {
        this.serverInfo = serverInfo;
    }

    public Map getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(Map systemProperties) {
        this.systemProperties = systemProperties;
    }

    public RuntimeInformation getRuntimeInformation() {
        return runtimeInformation;
    }

    public void setRuntimeInformation(RuntimeInformation runtimeInformation) {
        this.runtimeInformation = runtimeInformation;
    }

    /**
     * @return the free memory at creation, 0 when not recorded
     */
    public long getFreeMemory() {
        return freeMemory;
    }

    /**
     * Bytes at creation, or 0 when not recorded.
     */
    public long getTotalMemory() {
        return totalMemory;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

}
