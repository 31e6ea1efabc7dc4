package com.amazon.device.rdmapplication.mpi.avl;

import amazon.content.pm.AmazonPackageManager;

import android.content.Context;
import android.util.Log;

import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.managers.contentmanager.mpi.RdmMpiManager;
import com.amazon.device.rdmapplication.mpi.MpiTaskType;
import com.amazon.device.rdmapplication.mpi.RdmMpiObject;

/**
 * MPI task type that sets or clears the AVL flag of the package once it is installed.
 */
public class AvlTaskType extends MpiTaskType {
    private static final String TAG = "RdmAvlTaskType";
    private RdmMpiObject mRdmObject;
    private Context mContext;

    /**
     * Constructs the AVL task type
     *
     * @param context       The current context
     * @param obj           The RDM object representing the package
     * @param resultHandler The queue task callback
     */
    public AvlTaskType(Context context,
                       RdmObject obj,
                       RdmMpiManager.QueueTaskCallback resultHandler) {
        super(context, obj, resultHandler);
        // The cast assumes obj is an RdmMpiObject; any other RdmObject throws ClassCastException.
        mRdmObject = (RdmMpiObject) obj;
        mContext = context;
    }

    @Override
    public void onInstallationComplete(RdmMpiObject mpiRdmObj) {
        // The superclass handles completion first, and the flags are applied afterwards.
        super.onInstallationComplete(mpiRdmObj);
        enableAvlFlags();
    }

    /**
     * Sets or clears the flag on every install, so the flag left by an earlier install always ends
     * up matching getAvlFlag.
     */
    private void enableAvlFlags(){
        // Requires the context's package manager to be an AmazonPackageManager, or the cast
        // throws.
        AmazonPackageManager amazonPackageManager = (AmazonPackageManager) mContext.getPackageManager();
        // Amazon package flag 4 marks the package for AVL
        if(mRdmObject.getAvlFlag()){
            Log.d(TAG, "enabling avl for package: " + mRdmObject.getPackageName());
            amazonPackageManager.addAmazonFlagsForPackage(mRdmObject.getPackageName(), AmazonPackageManager.FLAG_PACKAGE_AVL);
        }else{
            Log.d(TAG, "disabling avl for package: " + mRdmObject.getPackageName());
            amazonPackageManager.removeAmazonFlagsForPackage(mRdmObject.getPackageName(), AmazonPackageManager.FLAG_PACKAGE_AVL);
        }
    }

    public void installIdleMode() {
        super.installPackage();
    }
}
