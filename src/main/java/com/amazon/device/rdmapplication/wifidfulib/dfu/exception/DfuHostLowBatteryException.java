/*
 * Signals that the host's battery is too low for an update; it shares its message with
 * DfuLowBatteryException, so only getCode's ERROR_HOST_LOW_BATTERY tells the two apart.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

public class DfuHostLowBatteryException extends DfuException
{
    public DfuHostLowBatteryException()
    {
        super("Battery is too low to perform an update");
    }

    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_HOST_LOW_BATTERY;
    }
}
