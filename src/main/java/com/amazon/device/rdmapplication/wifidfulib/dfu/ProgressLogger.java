package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.Utils;

/**
 * Simple class to report progress of procedures.  Can be subclassed for Parent/Child relationships between tasks.
 * Each 'subtask' can go from 0.0f to 1.0f of its share of the progress of the 'parent' task.
 * setProgress will dispatch an event if the progress differs from the last dispatched event by at least
 * #PROGRESS_REPORTING_INCREMENT.
 */
public class ProgressLogger {
    /**
     * Tells the listener which fields of an Event are meaningful.
     */
    public enum EventType {
        /**
         * Event type of debug messages emitted with debug() and info() calls.
         */
        DEBUG,
        /**
         * Event type of progress messages emitted when the progress changes by at least
         * PROGRESS_REPORTING_INCREMENT.
         */
        PROGRESS,
        /**
         * Event type of general non-error messages emitted with display() calls.
         */
        DISPLAY,
        /**
         * Event type of non-throwing errors emitted with error() calls.
         */
        ERROR,
        /**
         * Event type emitted when the reboot() call is called.
         */
        REBOOT
    }

    /**
     * A progress event needs a change of 0.25%, so one pass from 0 to 1 emits at most about 400
     * events.
     */
    private static final float PROGRESS_REPORTING_INCREMENT = 0.0025f;

    /**
     * Logcat output is thinned further. A new line is written only when progress rises by more
     * than 1%.
     */
    private final float LOG_PROGRESS_INCREMENT = 0.01f;

    private static final String TAG = "dfu.api";


    /**
     * Callback for progress events emitted to ProgressLogger.
     */
    public static interface EventListener {
        public void onEvent(Event event);

        public void onCompletion(UpdateResult result, String message);
    }

    /**
     * Defines progress-relative events emitted to ProgressLogger.
     */
    public class Event {
        private EventType mEventType;

        private float mProgress;

        private long mMillis;

        private String mMessage;


        private Event() {
            // Timestamps are relative to the owning logger's start. Child loggers copy the
            // parent's start time, so all events share one time base.
            this.mMillis = System.currentTimeMillis() - mStartMillis;
        }


        public EventType getEventType() {
            return mEventType;
        }


        public float getProgress() {
            return mProgress;
        }


        public String getMessage() {
            return mMessage == null ? null : String.format("%s", mMessage);
        }


        public long getTimestamp() {
            return mMillis;
        }


        /**
         * %06d pads to six digits, e.g. 1234 ms prints "001234 Prog=...". Times past 999999 ms
         * print wider.
         */
        public synchronized String toString() {
            return mEventType == EventType.PROGRESS ? String.format("%06d Prog=%s", mMillis,
                    Utils.toPercentString(mProgress)) : mEventType == EventType.DISPLAY ? String.format(
                    "%06d Disp=%s", mMillis, mMessage) : mEventType == EventType.DEBUG ? String.format(
                    "%06d Dbg=%s", mMillis, mMessage) : mEventType == EventType.ERROR ? String.format("%06d ERR=%s",
                    mMillis, mMessage) : mEventType == EventType.REBOOT ? String.format("%06d Reboot", mMillis) : String
                    .format("%06d %s=%s", mMillis, mEventType, mMessage);
        }
    }

    protected float mReportedProgress;

    protected float mCompletion = 0.0f;

    /**
     * Starting at -1 makes the first progress event get logged.
     */
    protected float mProgressLogged = -1.0f;

    protected EventListener mEventListener;

    private boolean mEnableDebugLogs;

    protected long mStartMillis;


    private ProgressLogger(float min, float max, ProgressLogger parent) {
    }


    /**
     * Create a new top level ProgressLogger.
     *
     * @param eventListener      EventListener for listening to events from this ProgressLogger
     * @param enableDebugLogging Whether or not this ProgressLogger uses Log.d("dfu.api", message) for debug messages
     */
    public ProgressLogger(EventListener eventListener, boolean enableDebugLogging) {
        this(0.0f, 1.0f, null);

        this.mStartMillis = System.currentTimeMillis();
        this.mEventListener = eventListener;
        // Starting at -1 makes the first setProgress, even setProgress(0), emit an event.
        this.mReportedProgress = -1.0f;
        this.mEnableDebugLogs = enableDebugLogging;
    }


    /**
     * Convenience constructor that
     * {@link #ProgressLogger(com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger.EventListener, boolean) calls this},
     * with Log.d("dfu.api") debug logging disabled
     *
     * @param eventListener
     */
    public ProgressLogger(EventListener eventListener) {
        this(eventListener, false);
    }


    /**
     * Create a child logger. The child covers the range from this logger's current progress up to
     * finishProgress; a child progress p maps to start + (finishProgress - start) * p. For example,
     * if the current task is at 0.25 progress, and creates a child of 0.75, a child progress of 0.50
     * is reported as 0.25+(.50*(0.75-0.25)).
     *
     * @param finishProgress
     * @return newly created child logger
     */
    public ProgressLogger createChild(float finishProgress) {
        // The child's range starts at this logger's progress when the child is created. The child
        // shares this logger's listener and start time.
        return new ProgressLogger.ChildProgressLogger(this, mEventListener, mStartMillis, mCompletion,
                finishProgress);
    }


    /**
     * Override this method when subclassing if instance dispatching should be different from parent.
     *
     * @param evt
     */
    protected void dispatch(Event evt) {
        if (mEventListener != null) {
            mEventListener.onEvent(evt);
        }
    }


    /**
     * Sets the progress of this ProgressLogger, and emits a PROGRESS event when the new progress
     * differs from the last reported progress by at least PROGRESS_REPORTING_INCREMENT
     *
     * @param progress new progress of this ProgressLogger
     */
    public void setProgress(float progress) {
        mCompletion = progress;
        // Large drops are reported as well as rises. mCompletion is updated even when no event is
        // sent, so small steps accumulate.
        if (mCompletion >= mReportedProgress + PROGRESS_REPORTING_INCREMENT
                || mCompletion < mReportedProgress - PROGRESS_REPORTING_INCREMENT) {
            Event evt = new Event();
            evt.mProgress = mCompletion;
            evt.mEventType = EventType.PROGRESS;
            this.dispatch(evt);
            // The baseline moves only when an event is sent. Many tiny increments therefore still
            // add up to an event.
            mReportedProgress = mCompletion;

            if (evt.getEventType() == EventType.PROGRESS) {
                // Logged only on a rise of more than 1%, e.g. after logging 0.50 the next line
                // needs more than 0.51.
                if (evt.getProgress() > mProgressLogged + LOG_PROGRESS_INCREMENT) {
                    mProgressLogged = evt.getProgress();
                    String percent = Utils.toPercentString(evt.getProgress());
                    Log.v(TAG, "Update " + percent);
                }
            }
        }
    }


    /**
     * @param progress progress made by this task, added to the current total
     */
    public void incrementProgress(float progress) {
        setProgress(mCompletion + progress);
    }


    /**
     * Broadcast an event which indicates that the current operation requires reboot.
     */
    public void reboot() {
        ProgressLogger.Event evt = new ProgressLogger.Event();
        evt.mProgress = mCompletion;
        evt.mEventType = EventType.REBOOT;
        this.dispatch(evt);
    }


    /**
     * Publish a debugging message at the current progress. If debug logging is enabled, the message is also
     * written with Log.d.
     *
     * @param format
     * @param args
     */
    public void debug(String format, Object... args) {
        ProgressLogger.Event evt = new ProgressLogger.Event();
        // format follows String.format rules, so a literal percent sign must be written %%.
        evt.mMessage = String.format(format, args);
        evt.mProgress = mCompletion;
        evt.mEventType = EventType.DEBUG;

        if (mEnableDebugLogs) {
            Log.d(TAG, evt.getMessage());
        }

        this.dispatch(evt);
    }


    /**
     * Always Publish an info message at the current progress. Message will always be printed.
     *
     * @param format
     * @param args
     */
    public void info(String format, Object... args) {
        ProgressLogger.Event evt = new ProgressLogger.Event();
        evt.mMessage = String.format(format, args);
        evt.mProgress = mCompletion;
        // Uses the DEBUG type, so listeners cannot tell info() from debug(). The difference is
        // that info() always writes Log.i.
        evt.mEventType = EventType.DEBUG;

        Log.i(TAG, evt.getMessage());

        this.dispatch(evt);
    }


    /**
     * Publish a message that should be displayed to the client.
     *
     * @param format
     * @param args
     */
    public void display(String format, Object... args) {
        ProgressLogger.Event evt = new ProgressLogger.Event();
        evt.mMessage = String.format(format, args);
        evt.mProgress = mCompletion;
        evt.mEventType = EventType.DISPLAY;

        Log.i(TAG, evt.getMessage());

        this.dispatch(evt);
    }


    /**
     * Publish an error message at the current progress
     *
     * @param format
     * @param args
     */
    public void error(String format, Object... args) {
        ProgressLogger.Event evt = new ProgressLogger.Event();
        // "ERROR " is prepended before formatting, so every error message starts with it.
        evt.mMessage = String.format("ERROR " + format, args);
        evt.mProgress = mCompletion;
        evt.mEventType = EventType.ERROR;

        Log.e(TAG, evt.getMessage());

        this.dispatch(evt);
    }


    public class ChildProgressLogger extends ProgressLogger {
        private ProgressLogger mParentLogger;

        // the portions of our parent that we encompass:
        private float mStartProgress;

        private float mFinishProgress;


        /**
         * super(null) sets mReportedProgress to -1 with no listener. The listener and start time
         * are then replaced with the parent's.
         */
        public ChildProgressLogger(ProgressLogger parent, EventListener eventListener, long startMillis, float min,
                float max) {
            super(null);
            mParentLogger = parent;
            mEventListener = eventListener;
            mStartMillis = startMillis;
            this.mStartProgress = min;
            this.mFinishProgress = max;
        }


        @Override
        public void setProgress(float p) {
            // Keeps the child's own 0..1 value for incrementProgress. The child never emits
            // progress itself; the parent's threshold decides.
            mCompletion = p;
            // Example: with start 0.25 and finish 0.75, p = 0.5 reports 0.5 to the parent. Nested
            // children chain this mapping upward.
            mParentLogger.setProgress(mStartProgress + (mFinishProgress - mStartProgress) * p);
        }


        @Override
        public void incrementProgress(float increment) {
            setProgress(mCompletion + increment);
        }
    }


    /**
     * Final outcome of an update, passed to EventListener.onCompletion.
     */
    public enum UpdateResult {
        /**
         * Indicates everything succeeded
         */
        SUCCESS,
        /**
         * Indicates not enough battery power on the DFU image's device to perform a successful update
         */
        ERROR_LOW_BATTERY,
        /**
         * Indicates not enough battery power on the host to perform a successful update
         */
        ERROR_HOST_LOW_BATTERY,
        /**
         * Indicates momentary link loss occurred
         */
        ERROR_LINK_LOSS,
        /**
         * Indicates the given DFU image cannot be applied to the connected device.
         */
        ERROR_UNSUPPORTED_DEVICE,
        /**
         * Indicates the operation was cancelled
         */
        ERROR_CANCELLED,
        /**
         * Indicates authentication with device failed
         */
        ERROR_INVALID_AUTHENTICATION,
        /**
         * Indicates any other error
         */
        ERROR_OTHER
    }
}
