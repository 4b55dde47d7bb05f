package com.renroren.mcvaddon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;

/** The machine and the running JVM, as the JDK's management beans report them (expanded diagnostics). */
final class DiagnosticHardware {
    private DiagnosticHardware() {
    }

    static JsonElement collect(Path root) {
        JsonObject out = new JsonObject();
        var os = ManagementFactory.getOperatingSystemMXBean();
        out.addProperty("osName", os.getName());
        out.addProperty("osVersion", os.getVersion());
        out.addProperty("osArch", os.getArch());
        out.addProperty("processors", os.getAvailableProcessors());
        out.addProperty("systemLoadAverage", os.getSystemLoadAverage());
        if (os instanceof OperatingSystemMXBean bean) {
            out.addProperty("physicalMemoryBytes", bean.getTotalMemorySize());
            out.addProperty("freePhysicalMemoryBytes", bean.getFreeMemorySize());
            out.addProperty("swapBytes", bean.getTotalSwapSpaceSize());
            out.addProperty("freeSwapBytes", bean.getFreeSwapSpaceSize());
            out.addProperty("cpuLoad", bean.getCpuLoad());
        }
        try {
            FileStore store = Files.getFileStore(root);
            JsonObject disk = new JsonObject();
            disk.addProperty("type", store.type());
            disk.addProperty("totalBytes", store.getTotalSpace());
            disk.addProperty("usableBytes", store.getUsableSpace());
            out.add("gameDirectoryDisk", disk);
        } catch (IOException | RuntimeException unavailable) {
            out.addProperty("gameDirectoryDiskError", unavailable.getClass().getSimpleName());
        }
        return out;
    }

    static JsonElement runtime() {
        JsonObject out = new JsonObject();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        out.addProperty("vmName", runtime.getVmName());
        out.addProperty("vmVendor", runtime.getVmVendor());
        out.addProperty("vmVersion", runtime.getVmVersion());
        out.addProperty("startTime", runtime.getStartTime());
        out.addProperty("uptimeMillis", runtime.getUptime());
        JsonArray arguments = new JsonArray();
        runtime.getInputArguments().forEach(arguments::add);
        out.add("inputArguments", arguments);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        out.addProperty("threads", threads.getThreadCount());
        out.addProperty("peakThreads", threads.getPeakThreadCount());
        out.addProperty("daemonThreads", threads.getDaemonThreadCount());
        out.addProperty("loadedClasses", ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
        var compiler = ManagementFactory.getCompilationMXBean();
        if (compiler != null && compiler.isCompilationTimeMonitoringSupported()) {
            out.addProperty("compilationMillis", compiler.getTotalCompilationTime());
        }
        JsonArray pools = new JsonArray();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            JsonObject item = new JsonObject();
            item.addProperty("name", pool.getName());
            item.addProperty("type", pool.getType().name());
            item.addProperty("usedBytes", pool.getUsage().getUsed());
            item.addProperty("maxBytes", pool.getUsage().getMax());
            pools.add(item);
        }
        out.add("memoryPools", pools);
        return out;
    }
}
