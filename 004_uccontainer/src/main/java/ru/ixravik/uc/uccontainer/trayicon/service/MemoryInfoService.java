/*
 * Reads JVM heap figures from Runtime into a MemoryInfo and formats byte counts in binary units
 * for display.
 */
package ru.ixravik.uc.uccontainer.trayicon.service;

import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.trayicon.dto.MemoryInfo;

@Service
public class MemoryInfoService {

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches EB. For example, 1536
     * becomes 1.5, shown as "1.50 KB", and 20480 becomes 20, shown as "20.0 KB". The decimal
     * separator follows the default locale.
     */
    public static String formatBytes(long bytes) {

        if (bytes == 0) return "0 B";

        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        int unitIndex = 0;
        double value = bytes;

        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }

        // Форматирование числа в зависимости от размера
        String format = (value < 10) ? "%.2f %s" : "%.1f %s";

        return String.format(format, value, units[unitIndex]);
    }

    public MemoryInfo getCurrentMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();

        MemoryInfo memoryInfo = new MemoryInfo();
        memoryInfo.setMaxMemory(runtime.maxMemory());
        memoryInfo.setTotalMemory(runtime.totalMemory());
        memoryInfo.setFreeMemory(runtime.freeMemory());
        memoryInfo.setUsedMemory(runtime.totalMemory() - runtime.freeMemory());
        // Usage is measured against the maximum heap, not the currently committed total; for
        // example, 256 MB used of a 1024 MB max gives 25.0.
        memoryInfo.setUsagePercentage((double) memoryInfo.getUsedMemory() / memoryInfo.getMaxMemory() * 100);
        memoryInfo.setAvailableProcessors(runtime.availableProcessors());

        return memoryInfo;
    }

}
