/*
 * Signals a device no longer supported for DFU updates; getCode maps it to
 * ERROR_UNSUPPORTED_DEVICE instead of the base ERROR_OTHER.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

public class DfuUnsupportedDeviceException extends DfuException
{
    public DfuUnsupportedDeviceException()
    {
        super("This device is no longer supported with DFU updates");
    }

    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_UNSUPPORTED_DEVICE;
    }
}
