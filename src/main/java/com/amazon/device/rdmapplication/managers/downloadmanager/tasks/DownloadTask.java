package com.amazon.device.rdmapplication.managers.downloadmanager.tasks;

import com.amazon.device.rdmapplication.data.RdmObject;

// wraps an RdmObject and the task type that handles its download results
public final class DownloadTask {
    // member objects
    TaskType mTaskType = null;
    /**
     * Stays null until setType is called. execute, onDownloadSuccess and onDownloadFailure all
     * call through it, so setType must come first.
     */
    RdmObject mRdmObject;
    // constructors
    public DownloadTask(final RdmObject rdmObject) {
        mRdmObject = rdmObject;
    }
    // methods
    public void setType(TaskType type) {
        mTaskType = type;
    }

    public RdmObject getObject() {
        return mRdmObject;
    }

    // execute is what invokes the code to perform the task in a specific context of the referencing object
    public void execute() {
        mTaskType.execute();
    }

    public boolean onDownloadSuccess(String downloadedPath) {
        return mTaskType.onDownloadSuccess(downloadedPath);
    }

    public void onDownloadFailure() {
        mTaskType.onDownloadFailure();
    }
}
