/*
 * Request body holding the list of folder paths to clean, with a plain mutable getter and setter
 * and no validation.
 */
package ru.ixravik.uc.uccontainer.model.discspacecleaner;

import java.util.List;

public class CleanupRequest {
    private List<String> foldersToClean;

    public void setFoldersToClean(final List<String> foldersToClean) {
        this.foldersToClean = foldersToClean;
    }


    public List<String> getFoldersToClean() {
        return this.foldersToClean;
    }
}
