/*
 * Formats byte counts for display and copies the JVM's heap figures and processor count from
 * Runtime into a MemoryInfo object.
 */
package ru.ixravik.uc.uccontainer.deltaTrayIcon.service;

import ru.ixravik.uc.uccontainer.trayicon.dto.MemoryInfo;

public class MemoryInfoService {

    public static String formatBytes(long bytes) {
        if (bytes == 0) return "0 B";

        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        int unitIndex = 0;
        double value = bytes;

        // Divides by 1024 until the value is under 1024 or the unit reaches EB; 1536 gives 1.5 and
        // "1.50 KB", 20480 gives "20.0 KB", and negative input stays in B.
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }

        String format = value < 10 ? "%.2f %s" : "%.1f %s";
        return String.format(format, value, units[unitIndex]);
    }

    public MemoryInfo getCurrentMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();

        MemoryInfo memoryInfo = new MemoryInfo();

        memoryInfo.setMaxMemory(runtime.maxMemory());
        memoryInfo.setTotalMemory(runtime.totalMemory());
        memoryInfo.setFreeMemory(runtime.freeMemory());
        memoryInfo.setUsedMemory(runtime.totalMemory() - runtime.freeMemory());
        // Usage is measured against the maximum heap, not against the currently committed total.
        memoryInfo.setUsagePercentage((double) memoryInfo.getUsedMemory() / memoryInfo.getMaxMemory() * 100);
        memoryInfo.setAvailableProcessors(runtime.availableProcessors());

        return memoryInfo;
    }
}
