/*
 * Base record built from JSON, holding version, URL, file URI, two flags, timestamp, retry count,
 * download id and a min/max version range. The constructor fills these in and gives a default for
 * any optional key that is missing. getContentValues flattens the base fields plus subclass extras
 * into one map, and toString, toJsonString and validate all work from that map. Subclasses supply
 * the store name and the name object that the data contractor uses as store and key.
 */
package com.amazon.device.rdmapplication.data;

import android.content.ContentValues;
import android.util.Log;

import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.utils.JSONUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RdmObject {

    /**
     * Each instance logs and prints with the tag its constructor was given.
     */
    private String TAG;
    /**
     * The data contractor compares this with the cached copy's version, and update and delete
     * leave the store untouched when the two differ.
     */
    private int mVersion;
    private String mUrl;
    private String mFileUri;
    private boolean mSilentUpdate;
    private boolean mIsInstalled;
    private long mTimeStamp;
    private int mRetry = 0;
    public long mDownloadId;
    private long mMinVersion;
    private long mMaxVersion;
    
    public long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(long mDownloadId) {
        this.mDownloadId = mDownloadId;
    }

    public int getRetry() {
        return mRetry;
    }

    public void setRetry(int retry) {
        this.mRetry = retry;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * version and url are read through JSONUtils; the other keys use opt defaults: no silentUpdate
     * gives true, no timeStamp gives the current time, and no minVersion/maxVersion gives the full
     * long range.
     */
    public RdmObject(JSONObject jsonObject, String tag) {
        TAG = tag;
        int version = JSONUtils.getFieldInt(jsonObject, "version");
        String url = JSONUtils.getFieldValue(jsonObject, "url");
        String fileUri = jsonObject.optString("fileUri", null);
        boolean silentUpdate = jsonObject.optBoolean("silentUpdate", true);
        boolean isInstalled = jsonObject.optBoolean("isInstalled", false);
        long timeStamp = jsonObject.optLong("timeStamp", System.currentTimeMillis());
        int retry = jsonObject.optInt("retry", 0);
        long minVersion = jsonObject.optLong("minVersion", Long.MIN_VALUE);
        long maxVersion = jsonObject.optLong("maxVersion", Long.MAX_VALUE);
        // setValues leaves mDownloadId alone, so it is set separately on the next line, falling
        // back to RdmConstants.INVALID_DOWNLOAD_ID.
        setValues(version, url, fileUri, silentUpdate, isInstalled, timeStamp, retry, minVersion, maxVersion);
        mDownloadId = jsonObject.optLong("downloadId", RdmConstants.INVALID_DOWNLOAD_ID);
    }

    public int getVersion() {
        return mVersion;
    }  
    
    public void setVersion(int newVersion) {
        mVersion = newVersion;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    public boolean isSilentUpdate() {
        return mSilentUpdate;
    }

    public boolean isInstalled() {
        return mIsInstalled;
    }

    public void setInstalled(boolean isInstalled) {
        mIsInstalled = isInstalled;
    }

    public long getMinVersion() {
        return mMinVersion;
    }

    public long getMaxVersion() {
        return mMaxVersion;
    }

    /**
     * Overwrites every field except the tag and the download id.
     */
    public void setValues(int newVersion, String newUrl, String newFileUri,
            boolean silentUpdate, boolean isInstalled, long timeStamp, int retry, long minVersion, long maxVersion) {
        mVersion = newVersion;
        mUrl = newUrl;
        mFileUri = newFileUri;
        mSilentUpdate = silentUpdate;
        mIsInstalled = isInstalled;
        mTimeStamp = timeStamp;
        mRetry = retry;
        mMinVersion = minVersion;
        mMaxVersion = maxVersion;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        ContentValues values = getContentValues();
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = values.getAsString(key);
            builder.append(",").append(key).append(":").append(value);
        }
        // Each entry is written with a leading comma, and substring(1) drops the first one, e.g.
        // entries version=3 and retry=0 give "TAG [ version:3,retry:0 ]", in the map's iteration
        // order.
        return TAG + " [ " + builder.toString().substring(1) + " ]";
    }
    
    /**
     * This method returns the JSON string for the object
     * @return String JSON string for the object
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        ContentValues values = getContentValues();
        Iterator<String> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = values.get(key);
            try {
                // With org.json, putting a null value removes the key, so an unset url or fileUri
                // is left out and reading the JSON back hits the constructor's default.
                object.put(key, value);
            } catch (JSONException e) {
                // A failed put is logged and only that key is skipped; the rest are still written.
                Log.e(TAG, e.getMessage(), e.fillInStackTrace());
            }
        }
        return object.toString();
    }

    /**
     * This method validates the selection data in JSON object with the actual model object.
     * @param json the JSON object containing the fields to be matched with the model object
     * @return boolean flag indicating the verdict
     */
    public boolean validate(JSONObject json) {
        // Each selection key must match this object's value as a string, ignoring case. For
        // example, {"version":"3"} matches version 3, and {"isInstalled":"TRUE"} matches true. A
        // key missing from the map gets null from getAsString and never matches. An empty
        // selection matches any object.
        ContentValues values = getContentValues();
        Iterator<String> itr = json.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            String val = JSONUtils.getFieldValue(json, key);
            if (!val.equalsIgnoreCase(values.getAsString(key))) {
                return false;
            }
        }
        Log.d(TAG, "validated " + json + " with " + getNameObject().getNameString() + " and " + getVersion());
        return true;
    }


    /**
     * Base keys go in first, and then getAdditionalParams adds subclass fields to the same map,
     * where a matching key replaces the base value.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("version", mVersion);
        values.put("url", mUrl);
        values.put("fileUri", mFileUri);
        values.put("silentUpdate", mSilentUpdate);
        values.put("isInstalled", mIsInstalled);
        values.put("retry", mRetry);
        values.put("downloadId", mDownloadId);
        getAdditionalParams(values);
        return values;
    }

    public RdmNameObject getName() {
        return getNameObject();
    }
    
    /**
     * The data contractor only knows "mpi_objects" and "dfu_objects" (any case); for any other
     * value, insert and update write to neither cache nor preferences.
     */
    public abstract String getSharedPref();

    /**
     * Its name string keys both the cache map and the preference entry, so objects with equal name
     * strings overwrite each other.
     */
    public abstract RdmNameObject getNameObject();

    public abstract void getAdditionalParams(ContentValues values);

}
