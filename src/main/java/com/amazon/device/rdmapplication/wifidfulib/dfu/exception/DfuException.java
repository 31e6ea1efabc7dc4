package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

/** This is the base exception class from which all DFU Exceptions should derive. */
public class DfuException extends Exception
{
    public DfuException(String message)
    {
        super(message);
    }

    /**
     * Subclasses override this; a DfuException without its own mapping reports ERROR_OTHER to
     * listeners.
     */
    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_OTHER;
    }
}
