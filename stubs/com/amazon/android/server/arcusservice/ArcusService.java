/*
 * Stand-in for the vendor's remote configuration service (no registry serves it): a plain
 * service that registers itself with ServiceManager as "arcusservice". It keeps each app id's
 * configuration and attributes, and a sync of an id broadcasts amazon.arcus.sync.<id> when the
 * configuration changed since the id's last sync, amazon.arcus.sync.unmod.<id> when not,
 * amazon.arcus.sync.throttled.<id> when asked again within the minimum interval, and
 * amazon.arcus.sync.failure.<id> when it holds no configuration for the id.
 */
package com.amazon.android.server.arcusservice;

import android.content.Context;
import android.content.Intent;
import android.os.ServiceManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ArcusService extends IArcusService.Stub {
    public static final String SERVICE_NAME = "arcusservice";

    private final Context mContext;
    private final long mMinSyncIntervalMs;
    private final Set<String> mRegistered = new LinkedHashSet<>();
    private final Map<String, String> mConfigurations = new HashMap<>();
    private final Set<String> mModified = new HashSet<>();
    private final Map<String, Long> mLastSync = new HashMap<>();
    private final Map<String, Map<String, Object>> mAttributes = new HashMap<>();

    /**
     * @param context the context the sync broadcasts are sent from
     * @param minSyncIntervalMs how long after an id's sync another sync of it is throttled
     */
    public ArcusService(Context context, long minSyncIntervalMs) {
        mContext = context;
        mMinSyncIntervalMs = minSyncIntervalMs;
        ServiceManager.addService(SERVICE_NAME, this);
    }

    @Override
    public synchronized void register(String appId) {
        mRegistered.add(appId);
    }

    @Override
    public void syncId(String appId) {
        String action;
        synchronized (this) {
            long now = SystemClock.elapsedRealtime();
            Long last = mLastSync.get(appId);
            if (!mConfigurations.containsKey(appId)) {
                action = "amazon.arcus.sync.failure.";
            } else if (last != null && now - last < mMinSyncIntervalMs) {
                action = "amazon.arcus.sync.throttled.";
            } else {
                action = mModified.remove(appId) ? "amazon.arcus.sync." : "amazon.arcus.sync.unmod.";
                mLastSync.put(appId, now);
            }
        }
        mContext.sendBroadcast(new Intent(action + appId));
    }

    @Override
    public void sync() {
        ArrayList<String> ids;
        synchronized (this) {
            ids = new ArrayList<>(mRegistered);
        }
        for (String appId : ids) {
            syncId(appId);
        }
    }

    @Override
    public synchronized String openConfiguration(String appId) {
        return mConfigurations.get(appId);
    }

    @Override
    public synchronized void overwriteConfiguration(String appId, String configuration) {
        mConfigurations.put(appId, configuration);
        mModified.add(appId);
    }

    private synchronized void addAttribute(String appId, String attr, Object value) {
        mAttributes.computeIfAbsent(appId, id -> new HashMap<>()).put(attr, value);
    }

    @Override
    public void addAttributeString(String appId, String attr, String value) {
        addAttribute(appId, attr, value);
    }

    @Override
    public void addAttributeInt(String appId, String attr, int value) {
        addAttribute(appId, attr, value);
    }

    @Override
    public void addAttributeLong(String appId, String attr, long value) {
        addAttribute(appId, attr, value);
    }

    @Override
    public void addAttributeBoolean(String appId, String attr, boolean value) {
        addAttribute(appId, attr, value);
    }

    @Override
    public void addAttributeDouble(String appId, String attr, double value) {
        addAttribute(appId, attr, value);
    }
}
