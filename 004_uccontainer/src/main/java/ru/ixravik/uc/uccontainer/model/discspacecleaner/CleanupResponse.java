/*
 * Aggregate outcome of a cleanup: an overall success flag and message, totals of freed space and
 * deleted files, and a string-keyed map of CleanupResult entries. Every field is set through the
 * constructor or setters, and nothing here derives the totals from the map, so whoever builds the
 * response must keep the totals and the per-entry results consistent.
 */
package ru.ixravik.uc.uccontainer.model.discspacecleaner;

import java.util.Map;

public class CleanupResponse {
    private boolean success;
    private String message;
    /**
     * Held as a long so totals above about 2 GB fit; the file count stays an int.
     */
    private long totalSpaceFreed;
    private int totalFilesDeleted;
    /**
     * The map is stored as passed, not copied.
     */
    private Map<String, CleanupResult> results;

    public CleanupResponse(boolean success, String message, long totalSpaceFreed,
                           int totalFilesDeleted, Map<String, CleanupResult> results) {
        this.success = success;
        this.message = message;
        this.results = results;
        this.totalSpaceFreed = totalSpaceFreed;
        this.totalFilesDeleted = totalFilesDeleted;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setTotalSpaceFreed(final long totalSpaceFreed) {
        this.totalSpaceFreed = totalSpaceFreed;
    }

    public void setTotalFilesDeleted(final int totalFilesDeleted) {
        this.totalFilesDeleted = totalFilesDeleted;
    }

    public void setResults(final Map<String, CleanupResult> results) {
        this.results = results;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public long getTotalSpaceFreed() {
        return this.totalSpaceFreed;
    }

    public int getTotalFilesDeleted() {
        return this.totalFilesDeleted;
    }

    public Map<String, CleanupResult> getResults() {
        return this.results;
    }
}
