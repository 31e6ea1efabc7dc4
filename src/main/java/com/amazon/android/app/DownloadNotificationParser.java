/*
 * Turns download-related broadcast intents into calls on one IDownloadCallback. parse looks up the
 * intent's action string in ACTION_MAP, which maps four fixed action names to four IAction
 * singletons. The chosen action reads its required extras into its own fields and, only if they
 * are present, calls the matching handler method: onDownloadComplete, onHeadersAvailable,
 * onStatusUpdate or onRestart. A null intent or null action is logged and ignored, while an action
 * string missing from the map throws. The handler is the only per-instance state; everything
 * parsed lives in the static action objects.
 */
package com.amazon.android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Component to parse incoming broadcast messages in the Amazon Download Manager, and dispatch them to client callback handlers when appropriate
 * 
 * See {@link IAmazonDownloadManager.IDownloadCallback}
 * 
 */
public class DownloadNotificationParser {
    private static final String TAG = "DownloadNotificationParser";

    /**
     * Set once by the constructor and never checked for null. A null handler fails only when a
     * known action with its required extras arrives.
     */
    private IAmazonDownloadManager.IDownloadCallback m_handler;

    public DownloadNotificationParser(IAmazonDownloadManager.IDownloadCallback handler) {
        m_handler = handler;
    }

    /**
     * Parses the action in the intent and dispatches the appropriate function calls, to the callback object which was provided at construction
     * 
     * @param context
     * @param intent
     */
    public void parse(Context context, Intent intent) {

        // Checked before getAction so that a null intent returns quietly rather than throwing.
        if (intent == null) {
            Log.d(TAG, "Null intent received in intent for parsing. returning.");
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            Log.d(TAG, "Null action received in intent for parsing. returning.");
            return;
        }

        IAction actionToExecute = ACTION_MAP.get(action);

        // A non-null but unrecognized action throws IllegalArgumentException instead of being
        // logged and dropped like a null intent or action.
        if (actionToExecute == null) {
            throw new IllegalArgumentException("Unknown broadcast action passed to download broadcast parser");
        }

        // The whole intent, not just its extras, is passed on; each action pulls the extras it
        // needs through its own parse.
        actionToExecute.execute(m_handler, intent);
    }

    /**
     * parse copies extras into the action's own fields and tells whether the required ones were
     * there, and execute runs parse and then calls the matching handler method when they were.
     */
    private static interface IAction {
        boolean parse(Intent intent);

        void execute(IAmazonDownloadManager.IDownloadCallback handler, Intent intent);
    }

    /**
     * Action objects are static, so their parsed fields are shared by every parser instance. If
     * the extras or their required keys are absent, the handler is not called.
     */
    private static final IAction mDownloadCompleteAction = new IAction() {
        @Override
        public boolean parse(Intent intent) {
            Bundle extras = intent.getExtras();
            // Only the id and status keys are required. Absent optional extras fall back to Bundle
            // defaults, so app_specific_id, dest_uri and cextra become null and timestamp becomes
            // 0.
            if (extras != null && extras.containsKey("extra_download_id") && extras.containsKey("download_status")) {
                mId = extras.getLong("extra_download_id");
                mAppSpecificId = extras.getString("app_specific_id", null);
                // The value is cast through Integer and unboxed to int. A status of another type
                // throws ClassCastException, and a null value stored under the key throws
                // NullPointerException.
                mStatus = (Integer) extras.get("download_status");
                mDestUri = extras.getString("dest_uri");
                mTimestamp = extras.getLong("timestamp");
                mExtras = extras.getBundle("cextra");
                return true;
            }
            return false;
        }

        @Override
        public void execute(IAmazonDownloadManager.IDownloadCallback handler, Intent intent) {
            if (parse(intent)) {
                // A new DownloadStatus is built from the int status on each delivery.
                handler.onDownloadComplete(mId, mAppSpecificId, new AmazonDownloadManager.DownloadStatus(mStatus), mDestUri, mTimestamp, mExtras);
            }
        }

        long mId;
        String mAppSpecificId;
        int mStatus;
        String mDestUri;
        long mTimestamp;
        Bundle mExtras;
    };

    private static final IAction mHeaderReadyAction = new IAction() {
        @Override
        public boolean parse(Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("extra_download_id") && extras.containsKey("response_headers")) {
                mId = extras.getLong("extra_download_id");
                mAppSpecificId = extras.getString("app_specific_id", null);
                // The cast to Map is checked at run time, but its String key and value types are
                // not, so mismatched entries surface only when the handler reads them.
                mHeaders = (Map<String, String>) extras.get("response_headers");
                return true;
            }
            return false;
        }

        @Override
        public void execute(IAmazonDownloadManager.IDownloadCallback handler, Intent intent) {
            if (parse(intent)) {
                handler.onHeadersAvailable(mId, mAppSpecificId, mHeaders);
            }
        }
        long mId;
        String mAppSpecificId;
        Map<String, String> mHeaders;
      };
    
    private static final IAction mStatusUpdateAction = new IAction() {
        @Override
        public boolean parse(Intent intent) {
            Bundle extras = intent.getExtras();
            // Uses the same required keys and defaults as the completion action, but no extra
            // bundle is read or passed on.
            if (extras != null && extras.containsKey("extra_download_id") && extras.containsKey("download_status")) {
                mId = extras.getLong("extra_download_id");
                mAppSpecificId = extras.getString("app_specific_id", null);
                mStatus = (Integer) extras.get("download_status");
                mDestUri = extras.getString("dest_uri");
                mTimestamp = extras.getLong("timestamp");
                return true;
            }
            return false;
        }

        @Override
        public void execute(IAmazonDownloadManager.IDownloadCallback handler, Intent intent) {
            if (parse(intent)) {
                handler.onStatusUpdate(mId, mAppSpecificId, new AmazonDownloadManager.DownloadStatus(mStatus), mDestUri, mTimestamp);
            }
        }

        long mId;
        String mAppSpecificId;
        int mStatus;
        String mDestUri;
        long mTimestamp;
    };

    private static final IAction mRestartAction = new IAction() {
        @Override
        public boolean parse(Intent intent) {
            Bundle extras = intent.getExtras();
            // Only the id is required here. A restart without a timestamp reports 0, and its
            // optional bundle is read from rextra rather than cextra.
            if (extras != null && extras.containsKey("extra_download_id")) {
                mId = extras.getLong("extra_download_id");
                mAppSpecificId = extras.getString("app_specific_id", null);
                mTimestamp = extras.getLong("timestamp");
                mExtras = extras.getBundle("rextra");
                return true;
            }
            return false;
        }

        @Override
        public void execute(IAmazonDownloadManager.IDownloadCallback handler, Intent intent) {
            if (parse(intent)) {
                handler.onRestart(mId, mAppSpecificId, mTimestamp, mExtras);
            }
        }

        long mId;
        String mAppSpecificId;
        long mTimestamp;
        Bundle mExtras;
    };

    // Declared after the actions so that they are initialized when the map is filled
    private static final Map<String, IAction> ACTION_MAP = new HashMap<String, IAction>() {
        {
            // Lookup in parse is an exact, case-sensitive string match on these keys.
            put("com.lab126.downloads.AMZ_DOWNLOAD_COMPLETE", mDownloadCompleteAction);
            put("com.lab126.downloads.AMZ_HEADERS_READY", mHeaderReadyAction);
            put("com.lab126.downloads.AMZ_DOWNLOAD_STATUS_UPDATE", mStatusUpdateAction);
            put("com.lab126.downloads.AMZ_DOWNLOAD_RESTART", mRestartAction);
        }
    };

}
