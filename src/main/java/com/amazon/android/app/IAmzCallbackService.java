/*
 * Delivers download-manager notifications to an app's own service, whose subclass overrides the
 * public hooks. Events arrive as started intents, which IntentService handles one at a time on its
 * worker thread, or through the binder that onBind returns. Both paths wrap the adapter from
 * getCallback in a new DownloadNotificationParser, and the adapter forwards each parsed event to
 * the matching hook. The binder also answers queries for a replacement URL and headers by asking
 * getUpdatedRequest or getUpdatedChunkRequest. It copies any answer into an OnDemandRequestUpdate
 * and returns null when the subclass returns null.
 */
package com.amazon.android.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.amazon.android.internal.downloads.IADMCallback;
import com.amazon.android.internal.downloads.OnDemandRequestUpdate;
import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.util.Map;

public abstract class IAmzCallbackService extends IntentService {
    private static final String TAG = "AmazonDownloadManager:" + IAmzCallbackService.class.getName();

    @FireOsSdk
    public IAmzCallbackService()
    {
        super(IAmzCallbackService.class.getName());
        // Intent redelivery makes the system restart the service with the same intent if the
        // process dies before onHandleIntent returns, so a pending notification is not dropped.
        setIntentRedelivery(true);
    }

    /**
     * A new adapter is built for each parse; it keeps no state and only calls through to this
     * service's overridable hooks.
     */
    private IAmazonDownloadManager.IDownloadCallback getCallback() {
        return new IAmazonDownloadManager.IDownloadCallback() {
            @Override
            public void onHeadersAvailable(long id, String appSpecificId, Map<String, String> headers) {
                IAmzCallbackService.this.onHeadersAvailable(id, appSpecificId, headers);
            }

            @Override
            public void onDownloadComplete(long id, String appSpecificId, IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timestamp, Bundle extras) {
                // Only one overload runs per completion: the five-argument form when extras is
                // null, the six-argument form otherwise, so a subclass must override both to see
                // every completion.
                if(extras == null) {
                    IAmzCallbackService.this.onDownloadComplete(id, appSpecificId, status, destinationUri, timestamp);
                } else {
                    IAmzCallbackService.this.onDownloadComplete(id, appSpecificId, status, destinationUri, timestamp, extras);
                }
            }

            @Override
            public void onStatusUpdate(long id, String appSpecificId, IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timestamp) {
                IAmzCallbackService.this.onStatusUpdate(id, appSpecificId, status, destinationUri, timestamp);
            }

            @Override
            public void onRestart(long id, String appSpecificId, long timestamp, Bundle extras) {
                IAmzCallbackService.this.onRestart(id, appSpecificId, timestamp, extras);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    @FireOsSdk
    protected void onHandleIntent(Intent intent) {
        DownloadNotificationParser parser = new DownloadNotificationParser(getCallback());
        parser.parse(getApplicationContext(), intent);
    }

    /**
     * Binder returned from onBind; remote callers push notifications and ask for updated requests
     * through it, and it answers by delegating to the same hooks as the intent path.
     */
    private IADMCallback.Stub mAppCallback = new IADMCallback.Stub() {

        @Override
        public void parse(Intent intent) {
            // An exception from parsing or from a hook is logged and swallowed here, so the remote
            // caller sees a normal return.
            try {
                DownloadNotificationParser parser = new DownloadNotificationParser(getCallback());
                parser.parse(getApplicationContext(), intent);
            } catch (Exception e) {
                Log.e(TAG, "callback to svc failed with exception ", e);
            }
        }

        @Override
        public OnDemandRequestUpdate getUpdatedReq(long id, String appSpecificId) {
            OnDemandRequestUpdate nr = null;
            // Null from the subclass means no update and is returned as null; otherwise only the
            // new URL and the additional headers are copied across.
            IAmazonDownloadManager.IOnDemandRequestUpdate updatedNr = getUpdatedRequest(id, appSpecificId);
            if (updatedNr != null) {
                nr = new OnDemandRequestUpdate(updatedNr.getNewUrl(), updatedNr.getAdditionalHeaders());
            }
            return nr;
        }

        @Override
        public OnDemandRequestUpdate getUpdatedChunkReq(long id, String appSpecificId, Bundle requestBundle) {
            OnDemandRequestUpdate nr = null;
            // The request is rebuilt from the bundle and REQUEST_FLAG_CHUNKED_DOWNLOAD is set before
            // the subclass sees it.
            AmazonDownloadManager.Request request = new AmazonDownloadManager.Request(requestBundle);
            request.setRequestFlags(IAmazonDownloadManager.ARequest.REQUEST_FLAG_CHUNKED_DOWNLOAD);
            IAmazonDownloadManager.IOnDemandRequestUpdate updatedNr = getUpdatedChunkRequest(id, appSpecificId, request);

            if (updatedNr != null) {
                nr = new OnDemandRequestUpdate(updatedNr.getNewUrl(), updatedNr.getAdditionalHeaders());
            }
            return nr;
        }

        @Override
        public void onDownloadNetworkLimitBlocked(long id, String appSpecificId) {
            try {
                IAmzCallbackService.this.onDownloadNetworkLimitBlocked(id, appSpecificId);
            } catch (Exception e) {
                Log.e(TAG, "call to onDownloadNetowrkLimitBlocked failed with excepiton", e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {

        // The binding intent is parsed as a notification before the binder is returned, so a bind
        // delivers one event as well as opening the channel.
        DownloadNotificationParser parser = new DownloadNotificationParser(getCallback());
        parser.parse(getApplicationContext(), intent);

        return mAppCallback;
    }

    @FireOsSdk
    public abstract void onHeadersAvailable(long id, String appSpecificId, Map<String, String> headers);

    /**
     * These default hooks do nothing, so a subclass overrides only the events it needs;
     * onHeadersAvailable and getUpdatedRequest are abstract and must be implemented.
     */
    @FireOsSdk
    public void onDownloadComplete(long id, String appSpecificId, IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timestamp) {
    }

    @FireOsSdk
    public void onDownloadComplete(long id, String appSpecificId, IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timestamp, Bundle extras) {
    }

    @FireOsSdk
    public void onStatusUpdate(long id, String appSpecificId, IAmazonDownloadManager.IDownloadStatus status, String destinationUri, long timestamp) {
    }

    @FireOsSdk
    public void onRestart(long id, String appSpecificId, long timestamp, Bundle extras) {
    }

    @FireOsSdk
    public void onDownloadNetworkLimitBlocked(long id, String appSpecificId) {
    }

    @FireOsSdk
    public abstract IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedRequest(long id, String appSpecificId);

    /**
     * With this default null, getUpdatedChunkReq answers null for every chunked request.
     */
    @FireOsSdk
    public IAmazonDownloadManager.IOnDemandRequestUpdate getUpdatedChunkRequest(long id, String appSpecificId, IAmazonDownloadManager.ARequest request) {
        return null;
    }

}
