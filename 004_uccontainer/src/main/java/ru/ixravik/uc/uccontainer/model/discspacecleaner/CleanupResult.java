/*
 * Outcome for a single cleaned item, built in one of two shapes: a failure form carrying an error
 * text, or a success form carrying counts of deleted files and freed space.
 */
package ru.ixravik.uc.uccontainer.model.discspacecleaner;

public class CleanupResult {
    private boolean processed;
    private String error;
    private int filesDeleted;
    private long spaceFreed;

    /**
     * Leaves filesDeleted and spaceFreed at 0, so a failed entry reports zero files and zero
     * bytes.
     */
    public CleanupResult(boolean processed, String error) {
        this.processed = processed;
        this.error = error;
    }

    /**
     * Leaves error null; check processed or error before trusting the counts.
     */
    public CleanupResult(boolean processed, int filesDeleted, long spaceFreed) {
        this.processed = processed;
        this.filesDeleted = filesDeleted;
        this.spaceFreed = spaceFreed;
    }

    public boolean isProcessed() {
        return this.processed;
    }

    public String getError() {
        return this.error;
    }

    public int getFilesDeleted() {
        return this.filesDeleted;
    }

    public long getSpaceFreed() {
        return this.spaceFreed;
    }

    public void setProcessed(final boolean processed) {
        this.processed = processed;
    }

    public void setError(final String error) {
        this.error = error;
    }

    public void setFilesDeleted(final int filesDeleted) {
        this.filesDeleted = filesDeleted;
    }

    public void setSpaceFreed(final long spaceFreed) {
        this.spaceFreed = spaceFreed;
    }
}
