package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

/**
 * This exception is used when the DFU update task has been cancelled.
 */
public class DfuCancelledException extends DfuException
{
    public DfuCancelledException()
    {
        super("DFU Update Task Cancelled");
    }

    /**
     * Maps cancellation to ERROR_CANCELLED so listeners can tell it apart from other failures.
     */
    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_CANCELLED;
    }
}
