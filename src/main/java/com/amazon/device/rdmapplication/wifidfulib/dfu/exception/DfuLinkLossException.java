/*
 * Signals loss of the Bluetooth link during DFU; getCode overrides the base ERROR_OTHER with
 * ERROR_LINK_LOSS for completion listeners.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

public class DfuLinkLossException extends DfuException
{
    public DfuLinkLossException()
    {
        super("The bluetooth link was lost");
    }

    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_LINK_LOSS;
    }
}
