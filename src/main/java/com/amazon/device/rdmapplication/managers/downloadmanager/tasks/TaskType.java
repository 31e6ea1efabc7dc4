package com.amazon.device.rdmapplication.managers.downloadmanager.tasks;

// execute is run once onDownloadSuccess has accepted the newly downloaded file
public interface TaskType {
    /**
     * Returning false makes the caller delete the file and skip execute.
     */
    boolean     onDownloadSuccess(String downloadedPath);
    void        onDownloadFailure();
    void        execute();
}
