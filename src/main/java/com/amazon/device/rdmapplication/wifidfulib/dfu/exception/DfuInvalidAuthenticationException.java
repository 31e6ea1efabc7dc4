/*
 * Signals failed authentication with the device; getCode reports ERROR_INVALID_AUTHENTICATION, and
 * DfuTask passes the message to listeners on completion.
 */
package com.amazon.device.rdmapplication.wifidfulib.dfu.exception;

import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;

public class DfuInvalidAuthenticationException extends DfuException
{
    public DfuInvalidAuthenticationException()
    {
        super("Authentication with device failed. Please check internet connection or try again later.");
    }

    public ProgressLogger.UpdateResult getCode()
    {
        return ProgressLogger.UpdateResult.ERROR_INVALID_AUTHENTICATION;
    }
}
