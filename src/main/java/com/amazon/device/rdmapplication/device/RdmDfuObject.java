/*
 * Holds one firmware entry for a peripheral keyed by its pid and vid, built from a JSON object and
 * stored in the dfu_objects store. The pid/vid pair is its identity: the inner name object formats
 * that pair for display and builds the JSON selection criteria used to find the matching stored
 * record. getAdditionalParams adds pid, vid, fileName and binaryUri to the row values passed in.
 */
package com.amazon.device.rdmapplication.device;

import android.content.ContentValues;
import android.util.Log;

import com.amazon.device.rdmapplication.data.RdmNameObject;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RdmDfuObject extends RdmObject {

    private static final String TAG = "RdmDfuObject";

    private RdmNameObject mRdmNameObject;
    private int mPid;
    private int mVid;
    private String mFileName;
    private String mBinaryUri;

    public RdmDfuObject(JSONObject jsonObject) {
        super(jsonObject, TAG);

        mPid = JSONUtils.getFieldInt(jsonObject, "pid");
        mVid = JSONUtils.getFieldInt(jsonObject, "vid");
        // The null fallback leaves fileName and binaryUri null when the keys are absent from the
        // JSON.
        mFileName = jsonObject.optString("fileName", null);
        mBinaryUri = jsonObject.optString("binaryUri", null);

        setNameObject();
    }

    private void setNameObject() {
        // The name object is a non-static inner class, so each call reads the current mPid and
        // mVid of this instance.
        mRdmNameObject = new DeviceNameObject();
    }

    @Override
    public void getAdditionalParams(ContentValues contentValues) {
        contentValues.put("pid", mPid);
        contentValues.put("vid", mVid);
        contentValues.put("fileName", mFileName);
        contentValues.put("binaryUri", mBinaryUri);
    }

    @Override
    public RdmNameObject getNameObject() {
        return mRdmNameObject;
    }

    @Override
    public String getSharedPref() {
        // Store name used by lookups such as the task's version check and the helper's download-id
        // search.
        return "dfu_objects";
    }

    public int getPid() {
        return mPid;
    }

    public int getVid() {
        return mVid;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getBinaryUri() {
        return mBinaryUri;
    }

    public void setBinaryUri(String binaryUri) {
        mBinaryUri = binaryUri;
    }

    class DeviceNameObject implements RdmNameObject {

        @Override
        public String getNameString() {
            StringBuilder sb = new StringBuilder();
            // For pid 5 and vid 7 this yields "[5,7]".
            sb.append("[").append(mPid).append(",").append(mVid).append("]");
            return sb.toString();
        }

        @Override
        public JSONObject getSelectionCriteria() {
            // The criteria hold only pid and vid, e.g. {"pid":5,"vid":7}, so matching ignores
            // version and file name.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("pid", mPid);
                jsonObject.put("vid", mVid);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e.fillInStackTrace());
            }

            return jsonObject;
        }
    }
}
