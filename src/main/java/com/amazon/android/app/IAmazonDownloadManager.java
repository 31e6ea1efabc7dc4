package com.amazon.android.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Pair;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Amazon Download Manager API.</p>
 * <p/>
 * Each download request is represented by an instance of the ARequest class. ARequest objects
 * should be created using createRequest(). To start a download, pass the ARequest to enqueue().<br/>
 * Application can query downloads using the createQuery() API. The returned query object selects
 * downloads through a set of filter(s) and retrieves information about all matching downloads.<br/>
 * Its possible to cancel+delete the download by using the remove() API.<br/> <br/>
 */
public interface IAmazonDownloadManager {

    /** The Download Manager Package **/
    @FireOsSdk
    public static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";

    /**
     * When downloading a file, this URI gives access to the rows for each download.
     */
    @FireOsSdk
    public static final Uri DOWNLOAD_MANAGER_URI = Uri.parse("content://com.amazon.dm");

    /** The name used to advertise the download critical service in the Service Registry */
    @FireOsSdk
    public static final String AMZN_DOWNLOAD_SERVICE = "amazon_download";

    /** The intent key to allow user to query/quick access to all downloads **/
    @FireOsSdk
    public static final String ACTION_VIEW_DOWNLOADS = "android.intent.action.VIEW_DOWNLOADS";

    /**
     * Accepted by the download status update action form of the API.
     * <p/>
     * These constants describe actual progress, not operations that have been requested.
     */
    /**
     * A download is waiting to start.
     */
    @FireOsSdk
    public static final int STATUS_PENDING = 1 << 0;
    /**
     * The download has started but currently paused.
     */
    @FireOsSdk
    public static final int STATUS_PAUSED = 1 << 2;
    /**
     * The download has started but currently running.
     */
    @FireOsSdk
    public static final int STATUS_RUNNING = 1 << 1;
    /**
     * The download has successfully completed. Any subsequent attempts to commence the actual
     * download will not happen, unless requested.
     */
    @FireOsSdk
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    /**
     * This download has failed and will not be retried.
     */
    @FireOsSdk
    public static final int STATUS_FAILED = 1 << 4;


    /**
     * Accepted by the download status update action form of the API
     * <p/>
     * These constants describe the reason for the current state, not a change that has been
     * requested.
     */
    /**
     * The download is paused because some network error occurred and will be retried automatically.
     */
    @FireOsSdk
    public static final int PAUSED_WAITING_TO_RETRY = 1;
    /**
     * The download is paused because it is waiting for network connectivity to proceed.
     */
    @FireOsSdk
    public static final int PAUSED_WAITING_FOR_NETWORK = 2;
    /**
     * The download is paused because it has hit a user-allowed total size limit and is awaiting the user queue for
     * wifi to resume.
     */
    @FireOsSdk
    public static final int PAUSED_QUEUED_FOR_WIFI = 3;
    /**
     * The download is paused for unknown reason.
     */
    @FireOsSdk
    public static final int PAUSED_UNKNOWN = 4;
    /**
     * The download is paused because application paused it.
     */
    @FireOsSdk
    public static final int PAUSED_BY_APP = 5;
    /**
     * The download is paused because it is waiting for internal or external storage availability.
     */
    @FireOsSdk
    public static final int PAUSED_WAITING_FOR_STORAGE = 6;

    /** Unhandled HTTP response code */
    @FireOsSdk
    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;

    /** Network data transfer failed */
    @FireOsSdk
    public static final int ERROR_HTTP_DATA_ERROR = 1004;

    /** Too many redirects; application task should fail */
    @FireOsSdk
    public static final int ERROR_TOO_MANY_REDIRECTS = 1005;

    /** Storage device is insufficient space */
    @FireOsSdk
    public static final int ERROR_INSUFFICIENT_SPACE = 1006;

    /** Accessing file is unsupported in current device */
    @FireOsSdk
    public static final int ERROR_DEVICE_NOT_FOUND = 1007;

    /** Cannot resume */
    @FireOsSdk
    public static final int ERROR_CANNOT_RESUME = 1008;

    /** File already exists for the request */
    @FireOsSdk
    public static final int ERROR_FILE_ALREADY_EXISTS = 1009;

    /** Unknown error, unresolvable */
    @FireOsSdk
    public static final int ERROR_UNKNOWN = 1000;

    /** Filesystem error */
    @FireOsSdk
    public static final int ERROR_FILE_ERROR = 1001;

    /** Task canceled by user */
    @FireOsSdk
    public static final int ERROR_CANCELED = 490;

    /** Task failed incase of issues with Connectivity. */
    @FireOsSdk
    public static final int ERROR_NETWORK_FAILURE = 3001;

    /** Task failed incase of issues with group download  */
    @FireOsSdk
    public static final int ERROR_GROUP_FAILURE = 499;

    /**
     * Intent extra included with {@link #ACTION_NOTIFICATION_CLICKED} to force application
     * launching API-app specific ID
     */
    @FireOsSdk
    public static final String EXTRA_APP_SPECIFIC_ID = "app_specific_id";

    /** Intent action for a single completion status. **/
    @FireOsSdk
    public static final String ACTION_DOWNLOAD_COMPLETE =
            "android.intent.action.DOWNLOAD_COMPLETE";

    /** Intent action for a notification tap, tap to redirect to the app. **/
    @FireOsSdk
    public static final String ACTION_NOTIFICATION_CLICKED =
            "android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED";

    /** Blind Intent action for a single status callback. **/
    @FireOsSdk
    public static final String AMZ_DOWNLOAD_STATUS_UPDATE_ACTION = "com.lab126.downloads.AMZ_DOWNLOAD_STATUS_UPDATE";

    /** Blind Intent action for a single completion status. **/
    @FireOsSdk
    public static final String AMZ_DOWNLOAD_COMPLETED_ACTION = "com.lab126.downloads.AMZ_DOWNLOAD_COMPLETE";

    /** Blind Intent action for restart. **/
    @FireOsSdk
    public static final String AMZ_DOWNLOAD_RESTART_ACTION = "com.lab126.downloads.AMZ_DOWNLOAD_RESTART";

    /** Blind Intent action for response-headers ready. **/
    @FireOsSdk
    public static final String AMZ_DOWNLOAD_HEADERS_READY_ACTION = "com.lab126.downloads.AMZ_HEADERS_READY";

    /** The chunk ID of the download. */
    public static final String COLUMN_CHUNK_ID = "chunk_id_amz";

    /** The ID of the Download Group to which the current Downaload belongs, if applicable. **/
    public static final String COLUMN_GROUP_ID = "group_id_amz";

    /** App specific ID for download **/
    public static final String COLUMN_ITEM_ID = "app_item_id_amz";

    /**
     * Like every String and primitive constant in this interface, this is a compile-time constant,
     * so Java copies the value into the class files of the code that uses it. A changed value
     * reaches that code only after it is rebuilt. DOWNLOAD_MANAGER_URI is the exception, because
     * Uri.parse runs at class initialization.
     */
    public static final String COLUMN_COMPOSITE_HEADERS = "composite_hdrs";

    public static final String COLUMN_HEADERS_TO_NOTIFY = "header_flags_amz";

    public static final String COLUMN_REQUEST_FLAGS = "req_flags_amz";

    /** Optional icon URI **/
    public static final String COLUMN_ICON_URI = "icon_uri_amz";

    /** Failure code for download request use the ERROR_CODE **/
    public static final String COLUMN_FAILURE_CODE = "failure_code";

    /** Metrics for tracking the download **/
    public static final String COLUMN_METRICS = "metrics";

    /** Non WiFi Download bytes **/
    public static final String COLUMN_NON_WIFI_BYTES = "non_wifi_bytes";

    /**
     * The constant name and the column string differ: the column itself is "queued_time". Always
     * query through this constant, not a literal built from the name.
     */
    public static final String COLUMN_PRIORITY_UPDATE_TIME = "queued_time";

    public static final String COLUMN_CONTENT_TYPE = "content_type";

    /** Intent extra holding the response headers map. */
    @FireOsSdk
    public static final String EXTRA_HEADER_MAP = "response_headers";

    /** CMS identity columns. **/
    public static final String COLUMN_CMS_ID = "cms_id";
    /**
     * Pairs with COLUMN_CMS_ID. setCmsIdentity takes the two values together, and ResultSet
     * returns them through getCmsId and getCmsLibrary.
     */
    public static final String COLUMN_CMS_LIBRARY = "cms_library";

    /** Key for the children of a transaction group. **/
    @FireOsSdk
    public static final String GROUP_CHILDREN = "transaction_group_children";

    /** Intent extra associated with message broadcast for single completed download **/
    @FireOsSdk
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    @FireOsSdk
    public static final String RESTART_EXTRAS = "rextra";

    @FireOsSdk
    public static final String COMPLETION_EXTRAS = "cextra";

    /** Intent extra associated with a single completed download **/
    @FireOsSdk
    public static final String EXTRA_TIMESTAMP = "timestamp";

    /** Intent extra associated with a single completed download **/
    @FireOsSdk
    public static final String EXTRA_DEST_FILE_NAME = "dest_file_name";

    /** Intent extra associated with a single notification download completion **/
    @FireOsSdk
    public static final String EXTRA_NOTIFICATION_CLICK_APP_DOWNLOAD_ID = "extra_app_download_id";

    /**
     * The array of download-request identifier(s) included with the
     * {@link #ACTION_NOTIFICATION_CLICKED}.
     */
    @FireOsSdk
    public static final String EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS = "extra_click_download_ids";

    /** Intent extra associated with a single completed download **/
    @FireOsSdk
    public static final String EXTRA_STATUS = "download_status";

    /** Intent extra associated with a single completed download **/
    @FireOsSdk
    public static final String EXTRA_DEST_URI = "dest_uri";

    /** Extra key indicating download Metric Tuples **/
    @FireOsSdk
    public static final String METRICS_EXTRA = "met";

    /**
     * Metric keys are short strings that must stay distinct from one another; the full set runs
     * from here to HTTP_ERRORS_METRIC.
     */
    @FireOsSdk
    public static final String DOMAIN_NAME_METRIC = "dmn";

    @FireOsSdk
    public static final String MOBILE_BYTES_METRIC = "mbts";

    @FireOsSdk
    public static final String TOTAL_BYTES_METRIC = "bts";

    /**
     * "rtim" and "ttim" differ by one letter, as do "mbts" and "bts" below, so a mistyped key
     * silently selects the other metric.
     */
    @FireOsSdk
    public static final String RUNNING_TIME_METRIC = "rtim";

    @FireOsSdk
    public static final String TOTAL_TIME_METRIC = "ttim";

    @FireOsSdk
    public static final String ATTEMPT_COUNT_METRIC = "tatm";

    @FireOsSdk
    public static final String HTTP_ERRORS_METRIC = "herr";

    /** OPT in Header for CMS **/
    public static final String AMZ_CMS_OPT_IN = "cms_in";

    /** OPT out Header for CMS **/
    public static final String AMZ_CMS_OPT_OUT = "cms_out";

    /** CMS key for SharedPreferences **/
    public static final String CMS_OPTOUT_KEY = "cms_optout";

    /** Manifest bundle key for the file name **/
    public static final String AMZ_MANIFEST_BUNDLE_FNAME = "mani_name";

    /** Manifest bundle key for the file descriptor **/
    public static final String AMZ_MANIFEST_BUNDLE_FDES = "mani_fd";

    public static final String AMZ_MANIFEST_CREATE_OP = "mani_create";

    public static final String HEADER_KEY_SENTINEL = "::";

    /**
     * Intent extra flag to sort downloads by size.
     */
    @FireOsSdk
    public static final String INTENT_EXTRAS_SORT_BY_SIZE = "android.app.DownloadManager.extra_sortBySize";

    /**
     * Filter setters return an IQuery so that calls can be chained before runQuery or
     * runQueryAsync.
     */
    public static abstract interface IQuery {

        /**
         * Ids are the values returned by enqueue. An empty varargs call passes an empty array.
         */
        @FireOsSdk
        public abstract IQuery setFilterById(long... params);

        /**
         * The STATUS_* values are distinct bits, so an OR of several, such as STATUS_PENDING |
         * STATUS_RUNNING == 3, is one int from which each member can still be recovered.
         */
        @FireOsSdk
        public abstract IQuery setFilterByStatus(int params);

        public abstract IQuery orderBy(String column, int direction);

        /**
         * Ids are the values given to ARequest.setGroupId.
         */
        @FireOsSdk
        public abstract IQuery setFilterByGroup(long... params);

        /**
         * The ResultSet exposes close(), so the caller owns it and should close it once reading is
         * done.
         */
        @FireOsSdk
        public abstract ResultSet runQuery();

        /**
         * The result arrives through QueryListener.onQueryDone instead of being returned.
         */
        @FireOsSdk
        public abstract void runQueryAsync(QueryListener listener);

        @FireOsSdk
        public abstract IQuery setFilterBySelf();

        /**
         * Matches the request-side setVisibleInDownloadsUi.
         */
        public abstract IQuery setOnlyIncludeVisibleInDownloadsUi(boolean params);

        @FireOsSdk
        public abstract IQuery incompleteDownloads();
    }

    /**
     * Cursor-style access: moveToFirst and moveToNext return false when there is no row to move
     * to, and the getters read the current row. getReason and getTranslatedStatus restate the
     * IDownloadStatus contract.
     */
    public static abstract interface ResultSet extends IDownloadStatus {

        @FireOsSdk
        public abstract boolean moveToFirst();

        @FireOsSdk
        public abstract boolean moveToNext();

        @FireOsSdk
        public abstract boolean hasNext();

        @FireOsSdk
        public abstract int getCount();

        @FireOsSdk
        public abstract void close();

        @FireOsSdk
        public abstract String getAppDownloadId();

        @FireOsSdk
        public abstract long getDownloadedSize();

        @FireOsSdk
        public abstract long getTotalSize();

        @FireOsSdk
        public abstract String getUri();

        @FireOsSdk
        public abstract String getDestinationUri();

        @FireOsSdk
        public abstract String getDestinationFile();

        @FireOsSdk
        public abstract String getMediaType();

        @FireOsSdk
        public abstract String getTitle();

        @FireOsSdk
        public abstract String getDescription();

        @FireOsSdk
        public abstract String getCompletedChunkId();

        @FireOsSdk
        public abstract long getDownloadId();

        @FireOsSdk
        public abstract long getGroupId();

        /**
         * Pass one or more REQUEST_FLAG_* bits.
         */
        @FireOsSdk
        public abstract boolean checkRequestFlags(long params);

        @FireOsSdk
        public abstract long getTimestamp();

        @FireOsSdk
        public abstract String getCmsId();

        @FireOsSdk
        public abstract String getCmsLibrary();

        @FireOsSdk
        public abstract String getIconUri();

        @Override
        @FireOsSdk
        public abstract long getReason();

        @Override
        @FireOsSdk
        public abstract int getTranslatedStatus();
    }

    public static abstract interface QueryListener {

        @FireOsSdk
        void onQueryDone(ResultSet result);
    }

    public static abstract interface IDownloadStatus {

        /**
         * The STATUS_* values are the distinct bits 1, 2, 4, 8 and 16. Their declaration order
         * (PENDING, PAUSED, RUNNING) does not follow bit order, because PAUSED is 1 << 2 and
         * RUNNING is 1 << 1.
         */
        @FireOsSdk
        public abstract int getTranslatedStatus();

        /**
         * The PAUSED_* reasons (1 to 6) and the ERROR_* codes (490, 499, 1000 to 1009, 3001) do
         * not overlap. A single long can therefore carry either kind, and its range tells which
         * kind it is. New codes must avoid both ranges.
         */
        @FireOsSdk
        public abstract long getReason();
        /**
         * This method is for the caller to get the Http status code wrapped into a connectivity error.
         *
         * @return returns Http status code configured.
         */
        @FireOsSdk
        public abstract long getHttpResponseCode();
    }

    /**
     * Every REQUEST_FLAG_* value here is a single distinct bit of a long, from 1L (2^0) up to
     * 8388608L (2^23), so flags combine with bitwise OR. REQUEST_STATE_FOREGROUND is written as
     * the int shift 1 << 14 (16384), which is exact only while the shift stays below 31. A new bit
     * at 31 or above needs a long literal such as 1L << 31, or the int shift gives the wrong
     * value.
     */
    public static abstract class ARequest
    {
        /**
         * This flag indicates this request should be acknowledged back to cms. This should be used only during opt-ins and download.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_REPORT_CMS = 1L; /// Request Flags;

        /**
         * This download request should be picked preferentially relative to other settings.
         * <p/>
         * When set, all other requests in the queue under the same priority will have this setting take
         * precedence based on the insertion order.
         * <p/>
         * This is useful for performing a download request immediately and as quickly as possible -
         * regardless of the currently available resources.
         */
        public static final long REQUEST_STATE_FOREGROUND = 1 << 14;

        /**
         * DEFAULT. This type of download will be prompted for interaction if prompting is enabled in
         * the DownloadRequest.
         * <p/>
         * This type of download will start and end in the FOREGROUND.
         * <p/>
         * <b>Only basic download requests are supported for Interactive downloads.</b>
         */
        @FireOsSdk()
        public static final long REQUEST_TYPE_USER_INITIATED_DOWNLOAD = 1L;

        /**
         * This type of download can start in the BACKGROUND, but once it is moved into the FOREGROUND it
         * may NOT be moved back into the BACKGROUND.
         * <p/>
         * It also will be skipped over for another interactive download to gain access to the foreground
         * resources.
         */
        @FireOsSdk
        public static final long REQUEST_TYPE_USER_INITIATED_OPTIONAL_DOWNLOAD = 2L;

        /**
         * This type of download will start and end in the BACKGROUND.
         * <p/>
         * It has the lowest request priority, and therefore will be skipped over for any other
         * non-background download.
         * <p/>
         * <b>This type of download does NOT support interactive network prompts.</b>
         */
        @FireOsSdk
        public static final long REQUEST_TYPE_CACHE_CONTENT_DOWNLOAD = 3L;

        /**
         * Continues the type ordinals after REQUEST_TYPE_CACHE_CONTENT_DOWNLOAD (3). Its value 4
         * matches REQUEST_FLAG_GROUP but belongs to the separate type field.
         */
        @FireOsSdk
        public static final long REQUEST_TYPE_USER_MIN_PRIORITY_DOWNLOAD = 4L;

        /**
         * This download is for a OTA package update.
         */
        @FireOsSdk
        public static final long REQUEST_TYPE_SYSTEM_UPDATE = 32768L;

        /**
         * Visibility for the notification on the device.
         */
        @FireOsSdk
        public static final int VISIBILITY_VISIBLE = 0;

        /**
         * Visibility values are ordinals: 0, 1, 2 and 3. VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
         * (3) equals VISIBILITY_VISIBLE_NOTIFY_COMPLETED | VISIBILITY_HIDDEN numerically, so an OR
         * of them is not a valid combination.
         */
        @FireOsSdk
        public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;

        @FireOsSdk
        public static final int VISIBILITY_HIDDEN = 2;

        @FireOsSdk
        public static final int VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION = 3;

        /**
         * This request is being made with user interaction enabled.
         * <p/>
         * This means that the download will prompt user for network control even if the type is {@link
         * #REQUEST_TYPE_CACHE_CONTENT_DOWNLOAD}.
         */
        @FireOsSdk
        public static final long REQUEST_EDIT_BEFORE_STARTING = 8L; //  Request Flags;

        /**
         * This request should skip the network limit check and thus override these limits (User will
         * still be prompted in case user interaction is required.)
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_OVERRIDE_LIMITS = 32L;  // Request Flags;

        /**
         * This request is allowed to resume using a partial entity - meaning that server doesn't need to
         * support ranged requests.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PARTIAL_RESUME = 16L; // Request Flags;

        /**
         * Automatically spawn an on-demand-download for resume requests where an issue occurs on the
         * download server.
         * <p/>
         * The ondemand request will render the etag value for content returned back from the server to
         * ensure that a range-request isn't deployed to a server serving a different file.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_SHARE_FAILURE = 4096L; // Request Flags;

        /**
         * Follow the chunked-download-to-range strategy when downloading this file.
         * <p/>
         * If you do not have Content-Length set, the download resumes can be blocked;. To mitigate this,
         * the CHUNKED download strategy should be used to ensure that no resume-block will occur.
         * <p/>
         * <b>NOTE:</b> Content length MUST be set before download begins.
         *
         * @see com.amazon.android.app.IAmazonDownloadManager.ARequest#setTotalDownloadSize(long)
         * @see com.amazon.android.app.IAmazonDownloadManager.ARequest#setAppDownloadId(String)
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_CHUNKED_DOWNLOAD = 8192L; //  Request Flags;

        /**
         * Split the download range over multiple download requests.
         * <p/>
         * This option can be used if the download has no total download size specified prior to the start
         * of the download, but can still be broken into ranges.
         * <p/>
         * The download manager will perform a HTTP:GET request to get a response-headers object that
         * identifies the content range. Uses this headers object to break up the download by range.
         * <p/>
         * <b>NOTE:</b> setTotalDownloadSize() or setTuplesForMetrics() are not needed when you enable this request flag
         *
         * @see com.amazon.android.app.IAmazonDownloadManager.ARequest#setTotalDownloadSize(long)
         * @see com.amazon.android.app.IAmazonDownloadManager.ARequest#setAppDownloadId(String)
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_SPLIT_RANGE_DOWNLOAD = 1024L; // Request Flags;

        /**
         * Identify that this request is associated with a OTA package update.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_SYSTEM_UPDATE = 32768L; // Request Flags

        /**
         * Bit 2 (4L). It must stay distinct from the other REQUEST_FLAG_* bits, since
         * checkRequestFlags tests bits.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_GROUP = 4L; // Request Flags;

        /**
         * This flag indicates this request should receive a callback on the header request.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_CALLBACK_ON_HEADER_READY = 64L; // Request Flags;

        /**
         * Bit 7 (128L).
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_REPORT_COMPLETION = 128L; /// Request Flags;

        /**
         * Indicates this is a user-initiated download.
         * <p/>
         * This is an operational feature, though there are reporting variables that can be assigned for
         * usage.
         *
         * @see IAmazonDownloadManager.ARequest#setTuplesForMetrics(String, String)
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_USER_INITIATED_DOWNLOAD = 8388608L;  //  Request Flags;

        /**
         * This flag requests the Download Framework persist the priority ordering of the downloads within
         * the same group. For target applications to take advantage of this feature, they need to leverage
         * IAmazonDownloadManager.enqueueForGroup API to keep the ordering of the requests.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PERSIST_GROUP_ORDERING = 65536L; // Request Flags

        /**
         * This flag indicates that this request will preempt other active requests
         * which are of the same group as the associated request.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PREEMPT_GROUP_DOWNLOADS = 512L; // Request Flags

        /**
         * Bit 8 (256L), next to REQUEST_FLAG_PREEMPT_GROUP_DOWNLOADS at bit 9 (512L). Both can be
         * set together.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PREEMPT_APP_DOWNLOADS = 256L; // Request Flags

        /**
         * Same value as REQUEST_FLAG_USER_INITIATED_DOWNLOAD (8388608L, 2^23). A flags value with
         * this bit set cannot show which of the two constants the caller meant, and
         * checkRequestFlags given either one tests the same bit.
         */
        @Deprecated
        @FireOsSdk
        public static final long REQUEST_FLAG_MULTI_THREAD_DOWNLOAD = 8388608L; //  Request Flags;

        /**
         * This flag requests the Download Framework to prevent file name clash for the downloaded file.
         * NOTE - Its mutually exclusive to setDestinationUri API and will get ignored to avoid overwrite.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PREVENT_DUPLICATE_FILE = 1048576L; //  Request Flags;

        /**
         * This flag requests the access token while it has been torn down by parent on
         * network issues and reauthenicate the request again
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_AUTHENTICATE_REQUEST_OAUTH = 524288L; // 2^19

        /**
         * This flag requests the access token while it has been torn down by parent on
         * network issues and reauthenicate the request again
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_AUTHENTICATE_REQUEST_DEVICE = 262144L;   // 2^18

        /**
         * This flag requests the access token while it has been torn down by parent on
         * network issues and reauthenicate the request again
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_AUTHENTICATE_REQUEST_ADP = 131072L;   // 2^17

        /**
         * Bit 1 (2L).
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_NO_RETRY = 2L; // Request Flags;

        /** This flag requests to run the download. If it run into any network
         *  issues then display a notification to user to decide whats next
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PROMPT_NETWORK_LIMIT_INTERACTION = 2097152L;    // 2^21

        /**
         * This flag requests to preserve a copy of the current file when canceling a download that writes
         * to a file that already exists.
         * <p/>
         * When specified, a copy of the original file will be made with the following name format:
         * <code>[dest-file-name] | [current-api-time-miliseconds].preserved</code> <br/> ex:
         * <code>test.mp3 | 1432827221271.preserved </code>
         * <p/>
         * <b>Notes</b><br/>
         * <ol>
         * <li>The file name will change from the preserved name if a collision occurs</li>
         * <li>Best effort will be made to preserve cancelled files, but application/service kill will not
         * guarentee the results of the download (previous Content-State).</li><br/>
         * </ol>
         * <b>WARNING:</b><br/> Request MUST have Content-Length set to use this feature.
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_PRESERVE_CANCELED_DOWNLOAD_FILE = 4194304L; // 2^22

        /**
         * This flag requests to send a metrics callback on download completion (success or cancel
         * permitting that the framework is still alive).
         */
        @FireOsSdk
        public static final long REQUEST_FLAG_METRICS_ONCOMPLETE = 2048L;   // 2^11

        /**
         * Allow the download to be done over any network type, including mobile.
         *
         * @see IAmazonDownloadManager.ARequest#setAllowedNetworkTypes(int)
         */
        @FireOsSdk
        public static final int NETWORK_MOBILE = 1;

        /**
         * Allow the download to be done over wifi.
         *
         * @see IAmazonDownloadManager.ARequest#setAllowedNetworkTypes(int)
         */
        @FireOsSdk
        public static final int NETWORK_WIFI = 1 << 1;

        /**
         * The constructor is empty; all request state lives in the subclass. The interface's own
         * documentation says to obtain requests through createRequest.
         */
        @FireOsSdk
        public ARequest() {}

        /**
         * Setters return an ARequest so that calls can be chained.
         */
        @FireOsSdk
        public abstract ARequest setTypeForMetrics(String type);

        @FireOsSdk
        public abstract ARequest setTitle(CharSequence title);

        @FireOsSdk
        public abstract ARequest setForegroundState();

        @FireOsSdk
        public abstract ARequest setDestinationUri(Uri uri);

        @FireOsSdk
        public abstract ARequest setDestinationToSystemCache();

        @FireOsSdk
        public abstract ARequest setDestinationInExternalPublicDir(String dirType,
                String subPath);

        @FireOsSdk
        public abstract ARequest setDestinationInExternalFilesDir(Context context,
                String dirType, String subPath);

        @FireOsSdk
        public abstract ARequest setDescription(CharSequence description);

        @FireOsSdk
        public abstract void clear();

        @FireOsSdk
        public abstract ARequest allowScanningByMediaScanner();

        @FireOsSdk
        public abstract ARequest addRequestHeader(String header, String value);

        /**
         * Takes an OR of NETWORK_MOBILE (1) and NETWORK_WIFI (2). Passing 3 allows both.
         */
        @FireOsSdk
        public abstract ARequest setAllowedNetworkTypes(int flags);

        @FireOsSdk
        public abstract ARequest setAllowedOverRoaming(boolean allowed);

        @FireOsSdk
        public abstract ARequest setDestinationToOTAPackageDir();

        /**
         * The group id set here is what setFilterByGroup selects on.
         */
        @FireOsSdk
        public abstract ARequest setGroupId(long groupId);

        /** Sets the headers that the app wishes to be notified of when received. */
        @FireOsSdk
        public abstract ARequest setResponseHeadersToNotify(List<String> headers);

        @FireOsSdk
        public abstract ARequest setMimeType(String mimeType);

        /**
         * Takes exactly one VISIBILITY_* value. Those values are ordinals from 0 to 3, not bits,
         * so they must not be combined.
         */
        @FireOsSdk
        public abstract ARequest setNotificationVisibility(int visibility);

        /**
         * The string given here is the key matched by removeByAppId, pauseByAppId and
         * resumeByAppId, and it comes back as appDownloadId in observer and callback methods.
         */
        @FireOsSdk
        public abstract ARequest setAppDownloadId(String appDownloadId);

        @FireOsSdk
        public abstract ARequest setCmsIdentity(String cmsId, String cmsLibrary);

        @FireOsSdk
        public abstract String getTitle();

        @FireOsSdk
        public abstract Uri getUri();

        @FireOsSdk
        public abstract String getAid();

        /**
         * Throws RemoteException, like the other URI-list calls.
         */
        @FireOsSdk
        public abstract void startUriList() throws RemoteException;

        /**
         * Declared to throw RemoteException, which on Android marks a call into another process;
         * it can fail if that process is gone.
         */
        @FireOsSdk
        public abstract void addUriArgs(String uri, int genIdx,
                String[] uargs, int fgenIdx, String[] fargs)
                throws RemoteException;

        /**
         * REQUEST_TYPE_* values are plain ordinals (1, 2, 3, 4), not bits: 3 equals 1 | 2, so
         * OR-ing two types gives a different type. The one exception is
         * REQUEST_TYPE_SYSTEM_UPDATE, which has the same value (32768) as
         * REQUEST_FLAG_SYSTEM_UPDATE. Pass exactly one type here and put flags in setRequestFlags.
         */
        @FireOsSdk
        public abstract ARequest setType(long requestType);

        /**
         * Returns an int and throws RemoteException, like the other URI-list calls.
         */
        @FireOsSdk
        public abstract int addUriGenerator(String... templateTerms) throws RemoteException;

        /**
         * Throws RemoteException, like the other URI-list calls.
         */
        @FireOsSdk
        public abstract void endUriList() throws RemoteException;

        @FireOsSdk
        public abstract ARequest setTuplesForMetrics(String key, String value);

        /**
         * Takes an OR of REQUEST_FLAG_* bits. For example, REQUEST_FLAG_NO_RETRY |
         * REQUEST_FLAG_REPORT_COMPLETION is 2 | 128 = 130. Do not mix in REQUEST_TYPE_* values:
         * REQUEST_TYPE_USER_INITIATED_DOWNLOAD (1) would read as REQUEST_FLAG_REPORT_CMS (1).
         */
        @FireOsSdk
        public abstract ARequest setRequestFlags(long flags);

        /**
         * REQUEST_FLAG_CHUNKED_DOWNLOAD and REQUEST_FLAG_PRESERVE_CANCELED_DOWNLOAD_FILE both
         * require this to be set before the download begins. REQUEST_FLAG_SPLIT_RANGE_DOWNLOAD
         * does not need it.
         */
        @FireOsSdk
        public abstract ARequest setTotalDownloadSize(long totalSize);

        @FireOsSdk
        public abstract ARequest setVisibleInDownloadsUi(boolean isVisible);

        @FireOsSdk
        public abstract ARequest setIconUri(Uri iconUri);

        /**
         * Takes a Uri, matching createRequest(Uri). The String form below matches
         * createRequest(String).
         */
        @FireOsSdk
        public abstract ARequest init(Uri uri);

        @FireOsSdk
        public abstract ARequest init(String uriAsString);

    }

    /**
     * Asynchronous counterpart of enqueue(ARequest); the id that enqueue would return arrives as
     * requestID.
     */
    public static abstract interface EnqueueListener {

        @FireOsSdk
        public abstract void onEnqueueDone(ARequest request, long requestID);
    }

    /**
     * Asynchronous counterpart of remove(long...); removeStatus carries the int that remove would
     * return.
     */
    public static abstract interface RemoveListener {

        @FireOsSdk
        public abstract void onRemoveDone(int removeStatus);
    }

    /**
     * Headers are a List of Pair, not a Map, so the same header name can appear more than once and
     * insertion order is kept.
     */
    public static abstract interface IOnDemandRequestUpdate {

        @FireOsSdk
        public abstract String getNewUrl();

        @FireOsSdk
        public abstract List<Pair<String, String>> getAdditionalHeaders();
    }

    /**
     * To turn progress into a percentage, use downloadedSize * 100 / totalSize; for example,
     * 250000 * 100 / 1000000 = 25. Check that totalSize is greater than 0 before dividing.
     */
    public static abstract interface IDownloadObserver {

        @FireOsSdk
        public abstract void onProgressUpdate(long downloadId, String appDownloadId,
                long downloadedSize, long totalSize, long timestamp);

        @FireOsSdk
        public abstract void onStateUpdate(long downloadId, String appDownloadId,
                IDownloadStatus downloadStatus, long timestamp);
    }

    /**
     * Adds per-chunk completion reports on top of progress and state updates. It receives them
     * only when registered through an overload typed for it.
     */
    public static abstract interface IChunkedDownloadObserver extends IDownloadObserver {

        @FireOsSdk
        public abstract void onCompletedChunkUpdate(long downloadId, String appDownloadId,
                String completedChunkUri);
    }

    /**
     * Collects enqueue, enqueueGroup and remove calls; doTransaction reports the outcome as a
     * boolean.
     */
    public static abstract interface ITransaction {

        @FireOsSdk
        public abstract void enqueue(ARequest params);

        /**
         * The first parameter is separate from the varargs, so a group call always passes at least
         * one request.
         */
        @FireOsSdk
        public abstract void enqueueGroup(ARequest params,
                ARequest... remainingRequests);

        @FireOsSdk
        public abstract void remove(long downloadId);

        @FireOsSdk
        public abstract boolean doTransaction();

    }

    public static abstract interface IDownloadCallback {

        /**
         * Called by AmazonDownloadManager or its children to indicate that a download has successfully
         * completed. This method will be called for all downloads completed whether they were
         * successful or not and should handle any update to internal lifecycle maintenance that is
         * required. Callback will not happen unless the device process(es) are alive at the time of
         * download completion.
         *
         * @param downloadId       The download-id associated with the download-request (may be -1 if it was
         *                         never set)
         * @param appDownloadId    The application specific download-id; used to identify the target
         *                         download based on application specific assignment instead of use of downloadId
         * @param downloadStatus   The download status code for the download as advertised by the download
         *                         engine
         * @param destinationFile  The absolute file-path of the downloaded file
         * @param timeTakenMs      The total time taken to complete this download
         * @param downloadMetadata The post-completion action bundle object associated with the download
         */
        public abstract void onDownloadComplete(long downloadId, String appDownloadId,
                IDownloadStatus downloadStatus, String destinationFile, long timeTakenMs,
                Bundle downloadMetadata);

        /**
         * Called by AmazonDownloadManager or its children to indicate that a download restart has been
         * decided and initiated. The callback won't happen unless the device process(es) are alive at
         * the time a restart event is started.
         *
         * @param downloadId       The download-id associated with the download-request (may be -1 if it
         *                         was never set)
         * @param appDownloadId    The application specific download-id; used to identify the target
         *                         download based on application specific assignment instead of use of downloadId
         * @param timeTakenMs      The total time taken to complete this download so far
         * @param downloadMetadata The download metadata object associated with the download
         */
        public abstract void onRestart(long downloadId, String appDownloadId, long timeTakenMs,
                Bundle downloadMetadata);

        /**
         * Called by AmazonDownloadManager or its children to indicate that the headers for an on going
         * download have been made available. The callback will not happen unless the device process(es)
         * are alive at the time of headers becoming available.
         *
         * @param downloadId    The download-id associated with the download-request (may be -1 if it was
         *                      never set)
         * @param appDownloadId The application specific download-id; used to identify the target
         *                      download based on application specific assignment instead of use of downloadId
         * @param headers       The retrieved HttpResponse headers
         */
        public abstract void onHeadersAvailable(long downloadId, String appDownloadId,
                Map<String, String> headers);

        /**
         * Called by AmazonDownloadManager or its children to indicate that a download status has been
         * posted from the service.
         *
         * @param downloadId      The download-id associated with the download-request (may be -1 if it
         *                        was never set)
         * @param appDownloadId   The application specific download-id; used to identify the target
         *                        download based on application specific assignment instead of use of downloadId
         * @param downloadStatus  The download status as advertised by the download engine
         * @param destinationFile The absolute file-path of the downloaded file
         * @param timeTakenMs     The total time taken to complete this download so far
         */
        public abstract void onStatusUpdate(long downloadId, String appDownloadId,
                IDownloadStatus downloadStatus, String destinationFile, long timeTakenMs);

    }

    /**
     * Enqueue a DownloadRequest for download.
     *
     * @param request The request to perform the download
     *
     * @return The downloadId for further reference in the queue.
     */
    @FireOsSdk
    public abstract long enqueue(ARequest request);

    /**
     * Use the returned ITransaction to batch calls.
     */
    @FireOsSdk
    public abstract ITransaction createTransaction();

    @FireOsSdk
    public abstract ARequest createRequest();

    @FireOsSdk
    public abstract ARequest createRequest(String uriAsString);

    @FireOsSdk
    public abstract ARequest createRequest(Uri uri);

    /**
     * The listener receives the request together with its assigned id.
     */
    @FireOsSdk
    public abstract void enqueue(ARequest request, EnqueueListener listener);

    /**
     * With no ids, the varargs array is empty.
     */
    @FireOsSdk
    public abstract int remove(long... downloadIds);

    /**
     * Returns a boolean. optOutOfCmsStatusReporting is the matching opt-out.
     */
    @FireOsSdk
    public abstract boolean optIntoCmsStatusReporting();

    @FireOsSdk
    public abstract boolean optOutOfCmsStatusReporting();

    @FireOsSdk
    public abstract void updateContentType(String contentType, long downloadId);

    /**
     * Unlike pause and resume, this method returns nothing.
     */
    @FireOsSdk
    public abstract void restart(long... downloadIds);

    /**
     * Returns an int, as resume does.
     */
    @FireOsSdk
    public abstract int pause(long... downloadIds);

    @FireOsSdk
    public abstract int resume(long... downloadIds);

    /**
     * requestType is one of the REQUEST_TYPE_* ordinals, not a flag mask.
     */
    @FireOsSdk
    public abstract boolean isRequestedType(Cursor item, long requestType);

    @FireOsSdk
    public abstract IQuery createQuery();

    /**
     * clearBestEffortRsvp undoes this call.
     */
    @FireOsSdk
    public abstract void setBestEffortRsvp(long rsvpForBEDs);

    @FireOsSdk
    public abstract void clearBestEffortRsvp();

    /**
     * requestedly takes startIndex as a long, but Java arrays are int-indexed, so only values from
     * 0 to requests.length - 1 can name an element. The method declares a plain Exception, so
     * callers must catch or rethrow Exception itself.
     */
    @FireOsSdk
    public abstract boolean enqueueForGroup(ARequest[] requests, long startIndex)
            throws Exception;

    /**
     * Asynchronous form of enqueueForGroup. The same startIndex range applies, and it is still
     * declared to throw Exception.
     */
    @FireOsSdk
    public abstract void enqueueForGroup(ARequest[] requests, long startIndex, EnqueueListener listener)
            throws Exception;

    /**
     * The listener comes first because a Java varargs parameter must be the last one. With no ids,
     * the varargs array is simply empty.
     */
    @FireOsSdk
    public abstract void remove(RemoveListener listener, long... downloadIds);

    /**
     * Keys are the strings set through ARequest.setAppDownloadId, not the numeric download ids.
     */
    @FireOsSdk
    public abstract int removeByAppId(String... appSpecificIds);

    @FireOsSdk
    public abstract int pauseByAppId(String... appSpecificIds);

    @FireOsSdk
    public abstract int resumeByAppId(String... appSpecificIds);

    /**
     * Without an interval argument, the default interval is left to the implementation.
     */
    @FireOsSdk
    public abstract void requestProgressUpdates(IDownloadObserver downloadObserver,
            boolean reportChunkUpdates);

    @FireOsSdk
    public abstract void requestProgressUpdates(IDownloadObserver downloadObserver,
            boolean reportChunkUpdates, long updateIntervalMs);

    /**
     * Takes no id, unlike the overload below, which stops updates for one download.
     */
    @FireOsSdk
    public abstract void stopProgressUpdates();

    /**
     * Stops updates for only the given download.
     */
    @FireOsSdk
    public abstract void stopProgressUpdates(long downloadId);

    /**
     * The returned ParcelFileDescriptor holds an open file descriptor, and the caller owns it and
     * must close it. A missing file surfaces as FileNotFoundException, not as null.
     */
    @FireOsSdk
    public abstract ParcelFileDescriptor openDownloadedFile(long downloadId)
            throws FileNotFoundException;

    @FireOsSdk
    public abstract Uri getUriForDownloadedFile(long downloadId);

    @FireOsSdk
    public abstract void disableNetworkPrompt(long... downloadIds);

    @FireOsSdk
    public abstract void setGroupPreemptFlag(long... downloadIds);

    @FireOsSdk
    public abstract void setAppPreemptFlag(long... downloadIds);

    /**
     * setForeground maps to a boolean on or off for one download.
     */
    @FireOsSdk
    public abstract void setRequestState(long downloadId, boolean setForeground);

    /**
     * Overload resolution uses the static type of the argument. An IChunkedDownloadObserver held
     * in a variable typed IDownloadObserver selects requestProgressUpdates(IDownloadObserver, ...)
     * instead of this overload.
     */
    @FireOsSdk
    public abstract void requestProgressUpdates(IChunkedDownloadObserver observer,
            boolean reportChunkUpdates, long updateIntervalInMillis);

    /**
     * Same rule as the three-argument overload: only a reference whose static type is
     * IChunkedDownloadObserver reaches this method.
     */
    @FireOsSdk
    public abstract void requestProgressUpdates(IChunkedDownloadObserver observer,
            boolean reportChunkUpdates);

}
