/*
 * Registers one app id with ArcusFwkManager, tags it with build type, device and serial
 * attributes, and hands fetched configuration to a callback on its own handler thread.
 * initiateArcusSync reads the configuration on the caller's thread and, if it is non-empty, posts
 * it with the given flag as the message code. The handler then calls sync with isModified true for
 * SYNC_FLAG_MODIFIED and false for SYNC_FLAG_UNMODIFIED. The constructor starts the thread and
 * registers the id, so the object is ready once built; cleanup stops the thread, after which new
 * posts are not handled.
 */
package com.amazon.device.rdmapplication.managers.arcusmanager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazon.arcus.ArcusFwkManager;
import com.amazon.device.rdmapplication.managers.contentmanager.RdmContentManagerHelper;

public final class RdmArcusManager {

    public final static String ARCUS_SYNC_SUFFIX = "amazon.arcus.sync.";
    public final static String ARCUS_SYNC_SUFFIX_UNMOD = ARCUS_SYNC_SUFFIX + "unmod.";
    public final static String ARCUS_SYNC_SUFFIX_FAILURE = ARCUS_SYNC_SUFFIX + "failure.";
    public final static String ARCUS_SYNC_SUFFIX_THROTTLE = ARCUS_SYNC_SUFFIX + "throttled.";

    /**
     * Used both as the handler's message codes and, through the constructor flags, to choose the
     * log tag suffix.
     */
    public final static int SYNC_FLAG_MODIFIED = 0x01;
    public final static int SYNC_FLAG_UNMODIFIED = 0x02;

    private final static String DSN = "dsn";
    private final static String BUILD_TYPE = "buildType";
    private final static String PRODUCT = "product";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * In this class the flags only choose the log tag suffix.
     */
    private int mArcusFlags = 0;  /* used for tag name */
    private String mArcusAppId;
    /**
     * Per instance, so each manager logs under its own suffix, e.g. "Rdm/MpiArcusManager" for flag
     * 0x01, or plain "Rdm/" for an unknown flag.
     */
    private String TAG = "Rdm/";
    private Context mContext = null;
    private ArcusFwkManager mArcusFwkManager = null;
    private RdmArcusHandler mArcusHandler = null;
    private RdmContentManagerHelper.RdmArcusCallback mArcusCallback = null;
    private HandlerThread mHandlerThread = null;

    class RdmArcusHandler extends Handler {

        public RdmArcusHandler(Looper handlerThreadLooper) {
            super(handlerThreadLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            String arcus_content;

            switch (msg.what) {
            case SYNC_FLAG_MODIFIED :
                arcus_content = (String) msg.obj;
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@ modified config @@@@@@@@@@@@@@@@@@@");
                // The full configuration text is logged only on debuggable builds.
                if(DEBUG) {
                    Log.i(TAG, "arcus configuration: " + arcus_content);
                }
                mArcusCallback.sync((String)msg.obj, true);
                break;
            case SYNC_FLAG_UNMODIFIED :
                arcus_content = (String) msg.obj;
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@ unmodified config @@@@@@@@@@@@@@@@@@@");
                if(DEBUG) {
                    Log.i(TAG, "arcus configuration: " + arcus_content);
                }
                mArcusCallback.sync((String)msg.obj, false);
                break;
            default:
                Log.w(TAG, "unsupported msg.what " + msg.what);
                break;
            }
        }
    }

    public RdmArcusManager(Context context, String arcusAppId, int arcusFlags,
            RdmContentManagerHelper.RdmArcusCallback callback) {
        mContext = context;

        mHandlerThread = new HandlerThread("RdmArcusHandlerThread");
        mHandlerThread.start();
        // start() must come before getLooper so the handler is bound to a running looper.
        mArcusHandler = new RdmArcusHandler(mHandlerThread.getLooper());
        mArcusCallback = callback;
        mArcusAppId = arcusAppId;
        mArcusFlags = arcusFlags;
        // Runs after mArcusFlags is assigned because tagAppender reads it.
        TAG += tagAppender();

        Log.d(TAG, "Arcus app id : " + mArcusAppId);

        // Registration and attributes are set up before any syncApp or initiateArcusSync call can
        // reach the framework.
        initialize();
    }

    private void initialize() {
        mArcusFwkManager = (ArcusFwkManager)ArcusFwkManager.getInstance(mContext);
        mArcusFwkManager.register(mArcusAppId);

        mArcusFwkManager.addAttribute(mArcusAppId, BUILD_TYPE, Build.TYPE);
        mArcusFwkManager.addAttribute(mArcusAppId, PRODUCT, Build.DEVICE);
        mArcusFwkManager.addAttribute(mArcusAppId, DSN, Build.SERIAL);
    }

    /**
     * Asks the framework to sync this app id; the callback is reached only through
     * initiateArcusSync.
     */
    public void syncApp() {
        mArcusFwkManager.syncId(mArcusAppId);
    }

    public void cleanup() {
        mHandlerThread.quitSafely();
    }

    /**
     * config becomes the message code, so only SYNC_FLAG_MODIFIED or SYNC_FLAG_UNMODIFIED reach
     * the callback; other values just log a warning. A null or empty configuration is dropped
     * without posting.
     */
    public void initiateArcusSync(int config) {
        String arcus_response = mArcusFwkManager.openConfiguration(mArcusAppId);

        // String.valueOf logs "null" rather than throwing when the response is null.
        Log.v(TAG, String.valueOf(arcus_response));

        if (arcus_response != null && arcus_response.length() > 0) {
            Message msg = Message.obtain(mArcusHandler, config);
            msg.obj = arcus_response;
            msg.sendToTarget();
        }
    }

    private String tagAppender() {
        String tag = "";

        switch (mArcusFlags) {
        case SYNC_FLAG_MODIFIED:
            tag = "MpiArcusManager";
            break;
        case SYNC_FLAG_UNMODIFIED:
            tag = "DeviceArcusManager";
            break;
        default:
        }

        return tag;
    }
}
