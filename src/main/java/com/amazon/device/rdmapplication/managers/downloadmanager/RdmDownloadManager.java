package com.amazon.device.rdmapplication.managers.downloadmanager;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazon.android.app.IAmazonDownloadManager;
import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.managers.contentmanager.RdmContentManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.DownloadTask;

import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queues RdmObjects and hands them to the Amazon download manager one at a time. The handler's
 * IDLE/BUSY status means at most one request is in flight, and each finished download starts the
 * next queued object.
 */
public class RdmDownloadManager {
    private final static String TAG = RdmDownloadManager.class.getSimpleName();
    private static final String HTTPS_SCHEME = "https";
    private final static String STRING_IDLE = "IDLE";
    private final static String STRING_BUSY = "BUSY";
    // Reentrant lock used for controlling access to the local download queue.
    private final static ReentrantLock sQueueLock = new ReentrantLock();
    // service interface
    private ValidationInterface mServiceCallback;
    // class members
    private Context                 mContext;
    private LinkedList<RdmObject>   queue = new LinkedList<>();
    private String                  mFileBasePath;
    // 'IDLE' when no download is in progress
    // 'BUSY' when a download is in progress
    private RdmDownloadHandler               mDownloadHandler;
    // content manager object used for calling back on success / failure
    private RdmContentManager                mContentManager;
    private RdmDataContractor                mRdmDataContractor;
    private Handler                          mPostDownloadHandler;
    private IAmazonDownloadManager           mAmazonDownloadManager = null;
    // interface for calling back to service process
    public interface ValidationInterface {
        void onProtocolAdapterValidated(boolean init);
        void onClientApplicationValidated(boolean pkg);
        void onCleanup();
    }

    // download status values
    private class DownloadStatus {
        private static final int IDLE = 1;
        private static final int BUSY = 2;
    }

    /**
     * The context is expected to provide the "amazon_download" system service, and that service
     * must be an IAmazonDownloadManager.
     */
    public RdmDownloadManager(final Context context) {
        // initialize class objects
        mContext = context;
        // initialize the download path
        mFileBasePath = mContext.getExternalFilesDir(null).getPath();
        // get data contractor handle
        mRdmDataContractor = RdmDataContractor.getInstance(context);
        mAmazonDownloadManager = (IAmazonDownloadManager)context.getSystemService(
                "amazon_download");
    }

    /**
     * Must run before addToQueue, because mDownloadHandler stays null until it does. Requests are
     * issued on one thread and completions are processed on another.
     */
    public void init(RdmContentManager mgr, ValidationInterface callback) {
        // init download manager reference
        mContentManager = mgr;
        // initialize the service callback
        mServiceCallback = callback;
        // initialize the handlerthread and its associated handler
        HandlerThread thread = new HandlerThread("RdmDownloadManagerThread");
        thread.start();
        mDownloadHandler = new RdmDownloadHandler(thread.getLooper());

        // handle the download completion
        HandlerThread handleThread = new HandlerThread("RdmPostDownloadProcessThread");
        handleThread.start();
        // initialize post-download handler
        mPostDownloadHandler = new Handler(handleThread.getLooper());
    }

    /**
     * An object with a null or non-https URL is deleted from the database and never queued. The
     * scheme check ignores case, so "HTTPS" also passes.
     */
    public void addToQueue(final RdmObject rdmObject) {
        String url = rdmObject.getUrl();
        if (url == null) {
            Log.i(TAG, "url cannot be null");
            //remove the object from the DB
            mRdmDataContractor.delete(rdmObject);
            return;
        } else if (!HTTPS_SCHEME.equalsIgnoreCase(Uri.parse(url).getScheme())) {
            Log.i(TAG, "schemes other than https are not supported");
            //remove the object from the DB
            mRdmDataContractor.delete(rdmObject);
            return;
        }
        // The lock is held across continueDownload. It is reentrant, so that method taking it
        // again does not block.
        sQueueLock.lock();
        try {
            queue.addLast(rdmObject);
            continueDownload();
        } finally {
            sQueueLock.unlock();
        }
    }

    /**
     * Reset the download whose ID is passed in.
     *
     * @param downloadId long The downloadId of the download (used by
     *                   Download Manager to identify a download) that
     *                   failed.
     */
    public void resetDownload(long downloadId) {
        // -1 marks a download that never reached the download manager, so there is nothing to
        // remove.
        if (downloadId != RdmConstants.INVALID_DOWNLOAD_ID) {
            Log.d(TAG, "removing download pointed to id: " + downloadId);
            mAmazonDownloadManager.remove(new long[] { downloadId });
        }
    }

    /**
     * Continue the download from the local download queue to DownloadManager.
     */
    private void continueDownload() {
        // Re-entrant lock used here to prevent threads from contesting
        // queue manipulation.
        sQueueLock.lock();
        try {
            // An empty queue leaves the status unchanged.
            if (queue.size() == 0) return;
            // retrieve download status
            if (mDownloadHandler.getDownloaderStatus() == DownloadStatus.IDLE) {
                // The status is set to BUSY before the message is sent, so a second caller sees
                // BUSY and leaves its object queued.
                mDownloadHandler.setDownloaderStatus(DownloadStatus.BUSY);
                // pull out the first download task request
                RdmObject object = queue.pollFirst();
                Log.d(TAG, "processing download task for [" + (object) + "]");
                // now process the RdmObject
                Message message = Message.obtain();
                message.obj = object;
                mDownloadHandler.sendMessage(message);
            }
        } finally {
            sQueueLock.unlock();
        }
    }

    // store the download id only if the cached version still matches
    private void onEnqueue(final RdmObject rdmObject, long downloadId) {
        // If the stored version has moved on, the database keeps its previous download id.
        if (assertVersionFromCache(rdmObject)) {
            rdmObject.setDownloadId(downloadId);
            // update the database
            Log.d(TAG, "on enqueue " + rdmObject);
            mRdmDataContractor.update(rdmObject);
        }
    }

    /**
     * Returns false when nothing is stored for the object or the versions differ. For example, a
     * queued version 3 against a stored version 4 gives false.
     */
    private boolean assertVersionFromCache(final RdmObject rdmObject) {
        boolean validated = false;
        RdmObject object = mRdmDataContractor.getObject(rdmObject.getSharedPref(), rdmObject.getNameObject().getSelectionCriteria());
        if (object != null) {
            int download = rdmObject.getVersion();
            int dbNum = object.getVersion();
            validated = (download == dbNum);
        }
        return validated;
    }

    // mark the object as failed
    private void onDownloadError(long downloadId) {
        // -1 means no request was enqueued. In both cases the downloader is freed and the next
        // queued object is started.
        if (downloadId != RdmConstants.INVALID_DOWNLOAD_ID) {
            DownloadTask downloadTask = mContentManager.getDownloadTask(downloadId);
            if (downloadTask != null) {
                downloadTask.onDownloadFailure();
            } else {
                Log.e(TAG, "unable to get the RdmObject mapped to downloadId: " + downloadId);
            }
        } else {
            Log.w(TAG, "couldn't place download request with DownloadManager");
        }
        // Signal to the Download Queue Manager that we're done with this
        // download
        mDownloadHandler.setDownloaderStatus(DownloadStatus.IDLE);
        continueDownload();
    }

    /**
     * Runs on the post-download thread. The status goes back to IDLE before the task runs, so the
     * continueDownload at the end can start the next object.
     */
    private void onDownloadSuccess(String newFile, long id) {
        Log.v(TAG, "downloaded successfully " + newFile);
        // Signal to the Download Queue Manager that we're done with this
        // download
        mDownloadHandler.setDownloaderStatus(DownloadStatus.IDLE);
        // now pass the newly downloaded file to the download task for further processing.
        // retrieve the task using its id
        DownloadTask downloadTask = mContentManager.getDownloadTask(id);
        if (downloadTask != null) {
            // now process the download task
            if (downloadTask.onDownloadSuccess(newFile)) {
                downloadTask.execute();
            } else {
                // The task rejected the file, so it is deleted and execute is skipped.
                clearJunkFile(newFile);
            }
        } else {
            Log.e(TAG, "unable to get the RdmObject mapped to downloadId: " + id);
            clearJunkFile(newFile);
        }
        continueDownload();
    }

    public void cleanup() {
        mServiceCallback.onCleanup();
    }

    /**
     * Runs handleMessage on the RdmDownloadManagerThread looper. Each message carries one
     * RdmObject.
     */
    class RdmDownloadHandler extends Handler {
        private int status = DownloadStatus.IDLE;

        public RdmDownloadHandler(Looper looper) {
            super(looper);
        }

        public int getDownloaderStatus() {
            return status;
        }

        public void setDownloaderStatus(int stat) {
            Log.d(TAG, "setting downloadhandler status to : " + stringifyStatus(stat));
            status = stat;
        }

        @Override
        public void handleMessage(Message message) {
            RdmObject rdmObject = (RdmObject)message.obj;
            // Example: name "foo" with version 3 gives "foo_3". The same string becomes
            // appDownloadId, so success looks for mFileBasePath + "/foo_3".
            final String filename = rdmObject.getName().getNameString() + "_" + rdmObject.getVersion();
            // The stored object was replaced after queueing. It is treated as an error so the
            // queue keeps moving.
            if (!assertVersionFromCache(rdmObject)) {
                Log.e(TAG, "shared pref related to " + rdmObject + " is replaced by another one cancelling download");
                onDownloadError(RdmConstants.INVALID_DOWNLOAD_ID);
                return;
            }
            // Issue our download request to DownloadManager
            IAmazonDownloadManager.ARequest request;
            try {
                 request = mAmazonDownloadManager
                    .createRequest(Uri.parse(rdmObject.getUrl()));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "unable to create request for url: " + rdmObject.getUrl(), e);
                onDownloadError(RdmConstants.INVALID_DOWNLOAD_ID);
                return;
            }
            // clear the junk file if it already exists
            clearJunkFile(mFileBasePath + "/" + filename);
            // Provide a download name
            request.setAppDownloadId(filename);
            // Store within external files dir
            request.setDestinationInExternalFilesDir(mContext,
                    null, filename);
            // enqueue the download request
            long downloadId = mAmazonDownloadManager.enqueue(request);
            // observe the download progress updates
            mAmazonDownloadManager.requestProgressUpdates(new IAmazonDownloadManager.IDownloadObserver() {
                @Override
                public void onProgressUpdate(final long downloadId, final String appDownloadId, final long bytesDownloaded,
                                             final long totalBytes, final long timestamp) {

                }

                @Override
                public void onStateUpdate(final long downloadId, final String appDownloadId,
                                          final IAmazonDownloadManager.IDownloadStatus status, final long timestamp) {
                    mPostDownloadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (status.getTranslatedStatus()) {
                                case DownloadManager.STATUS_SUCCESSFUL:
                                    String path = mFileBasePath + "/" + appDownloadId;
                                    onDownloadSuccess(path, downloadId);
                                    break;
                                case DownloadManager.STATUS_FAILED:
                                    Log.d(TAG, "download failed for " + appDownloadId + " downloadId : " + downloadId);
                                    onDownloadError(downloadId);
                                    break;
                            }
                        }
                    });
                }
            }, false, downloadId);
            // update the data contractor with all the relevant info
            onEnqueue(rdmObject, downloadId);
        }

        private String stringifyStatus(int stat) {
            String res = "";
            switch (stat) {
                case DownloadStatus.IDLE: res = STRING_IDLE; break;
                case DownloadStatus.BUSY: res = STRING_BUSY; break;
                default: res = "YOU SHOULDN'T SEE THIS";
            }
            return res;
        }
    }

    /**
     * A missing file, or a delete that fails, is ignored without logging.
     */
    private void clearJunkFile(String path) {
        File file = new File(path);
        if (file != null && file.exists()) {
            // delete the old file
            if (file.delete()) {
                Log.v(TAG, "deleted old downloaded file at path " + path);
            }
        }
    }
}
