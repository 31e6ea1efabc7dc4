package com.amazon.arcus;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.amazon.android.server.arcusservice.IArcusService;

public class ArcusFwkManager {
    private static final String TAG = ArcusFwkManager.class.getSimpleName();

    // The service name of the Arcus service.
    public static final String SERVICE_NAME = "arcusservice";

    private IArcusService mArcusService;

    /**
     * The context is not used; each call builds a new manager that does its own service lookup.
     */
    public static Object getInstance(Context context) {
        return new ArcusFwkManager();
    }

    /**
     * Attempts to retrieve the Arcus Service from ServiceManager.
     */
    public ArcusFwkManager() {
        // The lookup may find nothing here; every public method looks again before calling the
        // service.
        initArcusFwkManager();
    }

    /**
     * Asks to register the given application package ID
     *
     * @param arcusAppId The application package name.
     */
    public void register(String arcusAppId) {
        // Every method follows this pattern: look up the service again, log and drop the call if
        // it is still missing, and catch RemoteException so callers never see a failure.
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "register: ArcusFwkManager is unavailable");
            } else {
                mArcusService.register(arcusAppId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "register Exception " + e);
        }
    }

    /**
     * Asks to sync the given application package ID
     *
     * @param arcusAppId The application package name.
     */
    public void syncId(String arcusAppId) {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "syncId: ArcusFwkManager is unavailable");
            } else {
                mArcusService.syncId(arcusAppId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "syncId Exception " + e + " for app id " + arcusAppId);
        }
    }

    /**
     * Asks the service to sync
     */
    public void sync() {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "sync: ArcusFwkManager is unavailable");
            } else {
                mArcusService.sync();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "sync Exception " + e);
        }
    }

    /**
     * Asks to open the configuration for the given app ID
     *
     * @param arcusAppId The application package ID
     * @return The configuration returned by the service, or null
     */
    public String openConfiguration(String arcusAppId) {
        // Stays null both when the service is unavailable and when the call throws, so callers
        // cannot tell these apart from a null reply.
        String res = null;
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "openConfiguration: ArcusFwkManager is unavailable");
            } else {
                res = mArcusService.openConfiguration(arcusAppId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "openConfiguration Exception " + e);
        }
        return res;
    }

    /**
     * Asks to overwrite the configuration for the given app ID
     *
     * @param arcusAppId   The application package id.
     * @param jsonObject The JSON representation of the configuration
     */
    public void overwriteConfiguration(String arcusAppId, String jsonObject) {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "overwriteConfiguration: ArcusFwkManager is unavailable");
            } else {
                mArcusService.overwriteConfiguration(arcusAppId, jsonObject);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "overwriteConfiguration Exception " + e);
        }
    }

    /**
     * Asks to add an attribute to the given app ID's record
     *
     * @param arcusAppId   The application package ID
     * @param attr The string attribute key
     * @param value     The string attribute value
     */
    public void addAttribute(String arcusAppId, String attr, String value) {
        // The overload picks the remote method by the value's Java type; an int argument goes to
        // addAttributeInt, not addAttributeLong.
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "addAttributeString: ArcusFwkManager is unavailable");
            } else {
                mArcusService.addAttributeString(arcusAppId, attr, value);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "addAttribute String Exception" + e);
        }
    }

    /**
     * Asks to add an attribute to the given app ID's record
     *
     * @param arcusAppId   The application package ID
     * @param attr The string attribute key
     * @param value     The int attribute value
     */
    public void addAttribute(String arcusAppId, String attr, int value) {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "addAttributeInt: ArcusFwkManager is unavailable");
            } else {
                mArcusService.addAttributeInt(arcusAppId, attr, value);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "addAttribute int Exception" + e);
        }
    }

    /**
     * Asks to add an attribute to the given app ID's record
     *
     * @param arcusAppId   The application package ID
     * @param attr The string attribute key
     * @param value     The long attribute value
     */
    public void addAttribute(String arcusAppId, String attr, long value) {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "addAttributeLong: ArcusFwkManager is unavailable");
            } else {
                mArcusService.addAttributeLong(arcusAppId, attr, value);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "addAttribute long Exception" + e);
        }
    }

    /**
     * Asks to add an attribute to the given app ID's record
     *
     * @param arcusAppId   The application package ID
     * @param attr The string attribute key
     * @param value     The boolean attribute value
     */
    public void addAttribute(String arcusAppId, String attr, boolean value) {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "addAttributeBoolean: ArcusFwkManager is unavailable");
            } else {
                mArcusService.addAttributeBoolean(arcusAppId, attr, value);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "addAttribute boolean Exception" + e);
        }
    }

    /**
     * Asks to add an attribute to the given app ID's record
     *
     * @param arcusAppId   The application package ID
     * @param attr The string attribute key
     * @param value     The double attribute value
     */
    public void addAttribute(String arcusAppId, String attr, double value) {
        try {
            initArcusFwkManager();
            if (mArcusService == null) {
                Log.e(TAG, "addAttributeDouble: ArcusFwkManager is unavailable");
            } else {
                mArcusService.addAttributeDouble(arcusAppId, attr, value);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "addAttribute double Exception" + e);
        }
    }

    /**
     * Looks up only while nothing is cached. Once a proxy is held it is reused, and a failed
     * remote call is only logged by the caller.
     */
    private void initArcusFwkManager() {
        if (mArcusService == null) {
            // ServiceManager gives null when nothing is registered under the name. The field then
            // stays null, and the next call tries again.
            IBinder b = ServiceManager.getService(SERVICE_NAME);
            mArcusService = IArcusService.Stub.asInterface(b);
        }
    }

}
