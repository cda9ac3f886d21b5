package ru.ixravik.uc.uccontainer.trayicon.dto;

import lombok.Data;

/**
 * Heap figures of the running JVM (bytes) shown by the tray's memory dialogs.
 */
@Data
public class MemoryInfo {
    private long maxMemory;
    private long totalMemory;
    private long freeMemory;
    private long usedMemory;
    private double usagePercentage;
    private int availableProcessors;
}
