/*
 * Stand-in for the vendor platform's "amazon_download" service, the download manager that
 * RdmDownloadManager reaches through getSystemService (no registry serves it). It does the work
 * that its callers ask of it: https downloads on a background thread into the requested file,
 * each download's final state handed to the observer, and removal. Members that no caller uses
 * throw UnsupportedOperationException.
 */
package com.amazon.android.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each enqueue takes the next id, counting up from 1 under the manager's lock, and starts one
 * thread that reports STATUS_SUCCESSFUL only when the server answers 200 and the whole body is
 * copied into the destination file; any other code or IOException ends as STATUS_FAILED. Each
 * final state goes to the observer once, while the manager's lock is held, or waits in
 * mUndelivered until requestProgressUpdates sets one. That call ignores its chunk and interval
 * arguments, so observers see final states only, never progress. A download removed before it
 * finishes gets no update, and its destination file is deleted.
 */
public class AmazonDownloadManager implements IAmazonDownloadManager {
    private static final String TAG = "AmazonDownloadManager";
    private static final int TIMEOUT_MS = 10000;

    private final Map<Long, Request> mDownloads = new HashMap<>();
    /** Final states that came before any observer was set; the first observer gets them. */
    private final List<Runnable> mUndelivered = new ArrayList<>();
    private IDownloadObserver mObserver;
    private long mNextId = 1;

    /** The state of one download as its observer sees it. */
    public static class DownloadStatus implements IDownloadStatus {
        private final int mStatus;

        public DownloadStatus(int status) {
            mStatus = status;
        }

        @Override
        public int getTranslatedStatus() {
            return mStatus;
        }

        @Override
        public long getReason() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getHttpResponseCode() {
            throw new UnsupportedOperationException();
        }
    }

    /** One download: the source URL, the caller's id for it and the destination file. */
    public static class Request extends ARequest {
        private final Uri mUri;
        private String mAppDownloadId;
        private File mDestination;

        Request(Uri uri) {
            mUri = uri;
        }

        @Override
        public ARequest setAppDownloadId(String appDownloadId) {
            mAppDownloadId = appDownloadId;
            return this;
        }

        @Override
        public ARequest setDestinationInExternalFilesDir(Context context, String dirType, String subPath) {
            mDestination = new File(context.getExternalFilesDir(dirType), subPath);
            return this;
        }

        @Override public ARequest setTypeForMetrics(String type) { throw new UnsupportedOperationException(); }
        @Override public ARequest setTitle(CharSequence title) { throw new UnsupportedOperationException(); }
        @Override public ARequest setForegroundState() { throw new UnsupportedOperationException(); }
        @Override public ARequest setDestinationUri(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public ARequest setDestinationToSystemCache() { throw new UnsupportedOperationException(); }
        @Override public ARequest setDestinationInExternalPublicDir(String dirType, String subPath) { throw new UnsupportedOperationException(); }
        @Override public ARequest setDescription(CharSequence description) { throw new UnsupportedOperationException(); }
        @Override public void clear() { throw new UnsupportedOperationException(); }
        @Override public ARequest allowScanningByMediaScanner() { throw new UnsupportedOperationException(); }
        @Override public ARequest addRequestHeader(String header, String value) { throw new UnsupportedOperationException(); }
        @Override public ARequest setAllowedNetworkTypes(int flags) { throw new UnsupportedOperationException(); }
        @Override public ARequest setAllowedOverRoaming(boolean allowed) { throw new UnsupportedOperationException(); }
        @Override public ARequest setDestinationToOTAPackageDir() { throw new UnsupportedOperationException(); }
        @Override public ARequest setGroupId(long groupId) { throw new UnsupportedOperationException(); }
        @Override public ARequest setResponseHeadersToNotify(List<String> headers) { throw new UnsupportedOperationException(); }
        @Override public ARequest setMimeType(String mimeType) { throw new UnsupportedOperationException(); }
        @Override public ARequest setNotificationVisibility(int visibility) { throw new UnsupportedOperationException(); }
        @Override public ARequest setCmsIdentity(String id, String library) { throw new UnsupportedOperationException(); }
        @Override public String getTitle() { throw new UnsupportedOperationException(); }
        @Override public Uri getUri() { throw new UnsupportedOperationException(); }
        @Override public String getAid() { throw new UnsupportedOperationException(); }
        @Override public void startUriList() { throw new UnsupportedOperationException(); }
        @Override public void addUriArgs(String generator, int offset, String[] args, int count, String[] dests) { throw new UnsupportedOperationException(); }
        @Override public ARequest setType(long type) { throw new UnsupportedOperationException(); }
        @Override public int addUriGenerator(String... generators) { throw new UnsupportedOperationException(); }
        @Override public void endUriList() { throw new UnsupportedOperationException(); }
        @Override public ARequest setTuplesForMetrics(String key, String value) { throw new UnsupportedOperationException(); }
        @Override public ARequest setRequestFlags(long flags) { throw new UnsupportedOperationException(); }
        @Override public ARequest setTotalDownloadSize(long size) { throw new UnsupportedOperationException(); }
        @Override public ARequest setVisibleInDownloadsUi(boolean visible) { throw new UnsupportedOperationException(); }
        @Override public ARequest setIconUri(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public ARequest init(Uri uri) { throw new UnsupportedOperationException(); }
        @Override public ARequest init(String uri) { throw new UnsupportedOperationException(); }
    }

    @Override
    public ARequest createRequest(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        }
        return new Request(uri);
    }

    @Override
    public long enqueue(ARequest aRequest) {
        final Request request = (Request) aRequest;
        final long id;
        synchronized (this) {
            id = mNextId++;
            mDownloads.put(id, request);
        }
        new Thread(() -> download(id, request), TAG + "-" + id).start();
        return id;
    }

    private void download(long id, Request request) {
        int status = STATUS_FAILED;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.mUri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(request.mDestination)) {
                    in.transferTo(out);
                }
                status = STATUS_SUCCESSFUL;
            }
        } catch (IOException e) {
            Log.e(TAG, "download " + id + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final DownloadStatus downloadStatus = new DownloadStatus(status);
        Runnable update = () -> mObserver.onStateUpdate(id, request.mAppDownloadId, downloadStatus,
                SystemClock.elapsedRealtime());
        synchronized (this) {
            if (mDownloads.remove(id) == null) {
                // removed while it ran: nothing is kept and nobody is told
                request.mDestination.delete();
            } else if (mObserver == null) {
                mUndelivered.add(update);
            } else {
                update.run();
            }
        }
    }

    @Override
    public synchronized void requestProgressUpdates(IDownloadObserver observer, boolean reportChunkUpdates,
            long updateIntervalMs) {
        mObserver = observer;
        for (Runnable update : mUndelivered) {
            update.run();
        }
        mUndelivered.clear();
    }

    @Override
    public int remove(long... downloadIds) {
        int removed = 0;
        for (long id : downloadIds) {
            Request request;
            synchronized (this) {
                request = mDownloads.remove(id);
            }
            if (request != null) {
                request.mDestination.delete();
                removed++;
            }
        }
        return removed;
    }

    @Override public ITransaction createTransaction() { throw new UnsupportedOperationException(); }
    @Override public ARequest createRequest() { throw new UnsupportedOperationException(); }
    @Override public ARequest createRequest(String uriAsString) { throw new UnsupportedOperationException(); }
    @Override public void enqueue(ARequest request, EnqueueListener listener) { throw new UnsupportedOperationException(); }
    @Override public boolean optIntoCmsStatusReporting() { throw new UnsupportedOperationException(); }
    @Override public boolean optOutOfCmsStatusReporting() { throw new UnsupportedOperationException(); }
    @Override public void updateContentType(String contentType, long downloadId) { throw new UnsupportedOperationException(); }
    @Override public void restart(long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public int pause(long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public int resume(long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public boolean isRequestedType(Cursor item, long requestType) { throw new UnsupportedOperationException(); }
    @Override public IQuery createQuery() { throw new UnsupportedOperationException(); }
    @Override public void setBestEffortRsvp(long rsvpForBEDs) { throw new UnsupportedOperationException(); }
    @Override public void clearBestEffortRsvp() { throw new UnsupportedOperationException(); }
    @Override public boolean enqueueForGroup(ARequest[] requests, long startIndex) { throw new UnsupportedOperationException(); }
    @Override public void enqueueForGroup(ARequest[] requests, long startIndex, EnqueueListener listener) { throw new UnsupportedOperationException(); }
    @Override public void remove(RemoveListener listener, long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public int removeByAppId(String... appSpecificIds) { throw new UnsupportedOperationException(); }
    @Override public int pauseByAppId(String... appSpecificIds) { throw new UnsupportedOperationException(); }
    @Override public int resumeByAppId(String... appSpecificIds) { throw new UnsupportedOperationException(); }
    @Override public void requestProgressUpdates(IDownloadObserver observer, boolean reportChunkUpdates) { throw new UnsupportedOperationException(); }
    @Override public void stopProgressUpdates() { throw new UnsupportedOperationException(); }
    @Override public void stopProgressUpdates(long downloadId) { throw new UnsupportedOperationException(); }
    @Override public ParcelFileDescriptor openDownloadedFile(long downloadId) { throw new UnsupportedOperationException(); }
    @Override public Uri getUriForDownloadedFile(long downloadId) { throw new UnsupportedOperationException(); }
    @Override public void disableNetworkPrompt(long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public void setGroupPreemptFlag(long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public void setAppPreemptFlag(long... downloadIds) { throw new UnsupportedOperationException(); }
    @Override public void setRequestState(long downloadId, boolean setForeground) { throw new UnsupportedOperationException(); }
    @Override public void requestProgressUpdates(IChunkedDownloadObserver observer, boolean reportChunkUpdates, long updateIntervalInMillis) { throw new UnsupportedOperationException(); }
    @Override public void requestProgressUpdates(IChunkedDownloadObserver observer, boolean reportChunkUpdates) { throw new UnsupportedOperationException(); }
}
