/*
 * Builds a new RuntimeInformation snapshot on each call from the platform runtime,
 * operating-system and memory MXBeans.
 */
package com.garletia.common.agent.memory;

import com.garletia.common.agent.system.RuntimeInformation;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;

public class RuntimeInfoAccessorBean {

    public RuntimeInformation getRuntimeInformation() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // The heap figures are read once here, so used and max come from the same MemoryUsage
        // sample; max is -1 when the JVM defines none.
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        RuntimeInformation info = new RuntimeInformation();
        info.setVmName(runtime.getVmName());
        info.setVmVendor(runtime.getVmVendor());
        info.setVmVersion(runtime.getVmVersion());
        // Start time is in milliseconds since the epoch; uptime is in milliseconds.
        info.setStartTime(runtime.getStartTime());
        info.setUptime(runtime.getUptime());
        info.setOsName(os.getName());
        info.setOsArch(os.getArch());
        info.setAvailableProcessors(os.getAvailableProcessors());
        info.setHeapUsed(heap.getUsed());
        info.setHeapMax(heap.getMax());
        return info;
    }

}
