/*
 * Stand-in for the vendor platform's media codec logger (no registry serves it). On a device it
 * reports the resolution of the video being decoded; this host decodes no video, so every query
 * fails with MediaCodecLoggerException, as the device's does when nothing plays.
 */
package com.amazon.android.mediacodeclogger;

public class MediaCodecLoggerInfo {
    public static class MediaCodecLoggerException extends Exception {
        public MediaCodecLoggerException(String message) {
            super(message);
        }
    }

    public String getVideoResolution() throws MediaCodecLoggerException {
        throw new MediaCodecLoggerException("no video is being decoded");
    }
}
