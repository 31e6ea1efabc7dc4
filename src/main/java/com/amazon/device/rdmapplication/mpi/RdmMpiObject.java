package com.amazon.device.rdmapplication.mpi;

import android.content.ContentValues;
import android.util.Log;

import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.data.RdmNameObject;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one MPI configuration.
 */
public class RdmMpiObject extends RdmObject {
    // package for MPI to request install
    private String mPackageName;
    // avl flag for MPI to enabled/disable
    private boolean mAvlFlag;
    // enable or disable the package
    private boolean mPackageState;
    // install or uninstall of package
    private String mAction;
    private RdmNameObject mRdmNameObject;

    private static final String TAG = "Rdm/MpiObject";

    /**
     * Populate configurations from the json object.
     * @param dataObject The json data.
     */
    public RdmMpiObject (JSONObject dataObject) {
        super(dataObject, TAG);
        mPackageName = JSONUtils.getFieldValue(dataObject, "packageName");
        mAvlFlag = dataObject.optBoolean("avlFlag", false);
        // if the package state is not set, set the default as ENABLED
        mPackageState = dataObject.optBoolean("enabled", true);
        // if the action is not set, set the default as INSTALL
        mAction = dataObject.optString("action", "INSTALL");
        setNameObject();
    }

    /**
     * Populates the content values for the MpiObjects stored in
     * the database.
     */
    @Override
    public void getAdditionalParams(ContentValues contentValues) {
        contentValues.put("avlFlag", mAvlFlag);
        contentValues.put("packageName", mPackageName);
        contentValues.put("type", RdmConstants.ObjectType.MPI_TYPE);
        // default value for the database
        contentValues.put("enabled", mPackageState);
        contentValues.put("action", mAction);
    }

    /**
     * Fetch the package state from the configuration RdmMpiObject
     */
    public boolean getPackageState() {
        return mPackageState;
    }

    /**
     * Fetch the AVL flags from the configuration RdmMpiObject
     */
    public boolean getAvlFlag() {
        return mAvlFlag;
    }

    /**
     * Fetch the package action from the configuration RdmMpiObject
     */
    public String getAction() {
        return mAction;
    }

    private void setNameObject() {
        mRdmNameObject = new MpiNameObject();
    }

    /**
     * Returns the full namespace details
     */
    @Override
    public RdmNameObject getNameObject() {
        return mRdmNameObject;
    }

    /**
     * Fetch the shared preference associated with the MPI configuration
     */
    @Override
    public String getSharedPref() {
        // only one area files are considered in mpi
        return "mpi_objects";
    }

    /**
     * The package name for MPI request.
     * @return package name for MPI for this RdmObject.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Name object built from the package name and the version
     */
    class MpiNameObject implements RdmNameObject {

        /**
         * Returns the package name as the name string.
         *
         * @return the package name
         */
        @Override
        public String getNameString() {
            return mPackageName;
        }

        /**
         * Returns the selection containing the package name and the
         * version number.
         * @return the selection object as a jsonobject
         */
        @Override
        public JSONObject getSelectionCriteria() {
            JSONObject selection = new JSONObject();
            try {
                selection.put("packageName", mPackageName);
                selection.put("version", getVersion());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e.fillInStackTrace());
            }
            return selection;
        }
    }

    /**
     * Returns the selection object as a packagename
     * @return the selection containing the package name
     */
    public JSONObject getPackageSelection() {
        JSONObject selection = new JSONObject();
        try {
            selection.put("packageName", mPackageName);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e.fillInStackTrace());
        }
        return selection;
    }
}
