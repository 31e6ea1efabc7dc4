/*
 * Signals a device battery too low for an update; its message matches the host variant, and only
 * getCode's ERROR_LOW_BATTERY tells the two apart.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

public class DfuLowBatteryException extends DfuException
{
    public DfuLowBatteryException()
    {
        super("Battery is too low to perform an update");
    }

    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_LOW_BATTERY;
    }
}
