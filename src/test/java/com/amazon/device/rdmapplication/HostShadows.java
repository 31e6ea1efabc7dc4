/*
 * Supplies two Robolectric shadows that tests enable through @Config. The first makes the platform
 * service registry remember binders given to addService and return them from getService ahead of
 * the stock shadow's answer. The second makes install sessions record the bytes written to them
 * and the status sender passed to commit. Committed sessions collect in a static list that tests
 * poll, then answer with report. Both shadows keep static state, so each has a @Resetter that
 * Robolectric runs between tests to clear it.
 */
package com.amazon.device.rdmapplication;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Platform parts that Robolectric's shadows leave out. */
public final class HostShadows {
    private HostShadows() {
    }

    /** The platform's service registry: keeps the binders added to it. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class KeepingServiceManager extends ShadowServiceManager {
        /**
         * Static because the shadowed methods are static; a concurrent map lets addService and
         * getService run on different threads.
         */
        private static final Map<String, IBinder> ADDED = new ConcurrentHashMap<>();

        @Implementation
        protected static void addService(String name, IBinder service) {
            ADDED.put(name, service);
        }

        @Implementation
        protected static IBinder getService(String name) {
            IBinder added = ADDED.get(name);
            // A binder added here wins; otherwise the stock shadow's lookup answers, so services
            // it already knows still resolve.
            return added != null ? added : ShadowServiceManager.getService(name);
        }

        @Resetter
        public static synchronized void reset() {
            ADDED.clear();
            // Clears the parent shadow's state as well, so nothing registered through either path
            // outlives a test.
            ShadowServiceManager.reset();
        }
    }

    /** An install session that keeps the bytes written to it and, on commit, where its status goes. */
    @Implements(PackageInstaller.Session.class)
    public static class KeepingSession extends ShadowPackageInstaller.ShadowSession {
        /** The committed sessions, in commit order. */
        public static final List<KeepingSession> COMMITTED = new CopyOnWriteArrayList<>();

        /**
         * Gathers the written bytes for this session in write order; getBytes copies them out.
         */
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private IntentSender mStatusReceiver;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            // Overrides only the single-byte write, and FilterOutputStream sends its array writes
            // through that method, so every byte lands in mBytes and none reaches the wrapped
            // stream.
            return new FilterOutputStream(super.openWrite(name, offset, length)) {
                @Override
                public void write(int b) {
                    mBytes.write(b);
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // report sends to this sender, so report may only be called after commit.
            mStatusReceiver = statusReceiver;
            COMMITTED.add(this);
        }

        public byte[] getBytes() {
            return mBytes.toByteArray();
        }

        /** Reports the install's result, as the platform does, to the sender given to commit. */
        public void report(int status) throws IntentSender.SendIntentException {
            // The intent carries only EXTRA_STATUS, with request code 0 and no completion callback
            // or handler.
            mStatusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        }

        @Resetter
        public static void reset() {
            COMMITTED.clear();
        }
    }
}
