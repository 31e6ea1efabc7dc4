/*
 * Tests RdmService through binder interfaces, as other apps reach it. setUp installs an adapter
 * package whose metadata names StubProtocolAdapter and a raw capabilities resource taken from a
 * prebuilt resource APK. It registers the stub as the service bound for that component and starts
 * RdmService from the boot receiver's start intent. It then waits until the firmware catalogue is
 * stored, binds, and registers a client callback. Each test sends actions with requestAction and
 * watches three outputs: the client's callback events, the intents the adapter received, and the
 * app's broadcasts. After a receiver asks to start the service, deliverStartedService hands the
 * recorded intent to the running service. ReflectionHelpers reads the service's remote cache.
 */
package com.amazon.device.rdmapplication.services;

import static com.amazon.device.rdmapplication.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothInputDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.Settings;

import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.device.RdmDfuObject;
import com.amazon.device.rdmapplication.managers.remoteinfomanager.RemoteController;
import com.amazon.device.rdmapplication.managers.remoteinfomanager.RemoteInfoManager;
import com.amazon.device.rdmapplication.receivers.BootReceiver;
import com.amazon.device.rdmapplication.receivers.DeviceInfoReceiver;
import com.amazon.device.rdmframework.IRMgrInfoCallback;
import com.amazon.device.rdmframework.IRemoteManager;
import com.amazon.device.rdmframework.RemoteDeviceData;
import com.amazon.device.rdmframework.RemoteDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import protocoladapter.StubProtocolAdapter;

/**
 * RdmService started on boot, a protocol-adapter app installed and bindable, and a
 * client app bound to RdmService with an IRMgrInfoCallback registered.
 */
@RunWith(RobolectricTestRunner.class)
public class RdmServiceTest {
    private static final String PA = "protocoladapter";
    /**
     * Broadcast the app sends when a remote action finishes; broadcasts selects the ones for a
     * device by their mac extra.
     */
    private static final String ACTION_COMPLETE = "com.amazon.device.action.REMOTE_ACTION_COMPLETE";
    // Catalogue (res/raw/dfu_config): pid 1042 has version 49, pid 1043 has 140, pid 4660 none.
    private static final RemoteDeviceData REMOTE = new RemoteDeviceData("00:11:22:33:44:01", 1042, 369);
    /**
     * Both pid 1043 devices report version 100 to the adapter, below the catalogue's 140, and
     * differ only in battery: 80 against 15.
     */
    private static final RemoteDeviceData OLD = new RemoteDeviceData("00:11:22:33:44:02", 1043, 369);
    private static final RemoteDeviceData OLD_LOW = new RemoteDeviceData("00:11:22:33:44:03", 1043, 369);
    private static final RemoteDeviceData UNCATALOGUED = new RemoteDeviceData("00:11:22:33:44:04", 4660, 369);
    /**
     * No device is added to the adapter for this address, so GET_DEVICE_INFO for it ends in an
     * error.
     */
    private static final RemoteDeviceData UNSERVED = new RemoteDeviceData("00:11:22:33:44:05", 9999, 369);
    // Catalogued, but not in the adapter's table: the adapter refuses its requests.
    private static final RemoteDeviceData UNSERVED_BY_ADAPTER = new RemoteDeviceData("00:11:22:33:44:06", 1043, 369);

    private Application app;
    private StubProtocolAdapter adapter;
    private ServiceController<RdmService> controller;
    private IRemoteManager manager;
    private final Client client = new Client();
    /**
     * Each startCommand needs a new start id; deliverStartedService raises this before each use.
     */
    private int startId = 1;

    /** A client app's callback: keeps each answer as "result ACTION" or "error ACTION". */
    private static class Client extends IRMgrInfoCallback.Stub {
        /**
         * Guarded by the callback's own monitor, which onActionResult, onActionError and await all
         * take.
         */
        final List<Object[]> events = new ArrayList<>();
        /** This callback as the client app hands it to RdmService, in another process. */
        final IRMgrInfoCallback remote = IRMgrInfoCallback.Stub.asInterface(marshalled(this));

        @Override
        public synchronized void onActionResult(String action, RemoteDeviceInfo device) {
            events.add(new Object[] {"result " + action, device});
        }

        @Override
        public synchronized void onActionError(String action, RemoteDeviceInfo device) {
            events.add(new Object[] {"error " + action, device});
        }

        /** Takes the first answer of that kind, waiting for it. */
        RemoteDeviceInfo await(String event) {
            // waitFor repeats the search until a match appears; the matching entry is removed, so
            // a later await of the same kind takes the next one, and element 1 is the device info.
            return (RemoteDeviceInfo) waitFor(() -> {
                synchronized (this) {
                    for (Object[] e : events) {
                        if (e[0].equals(event)) {
                            // Removing during the for-each loop is harmless only because the loop
                            // returns right after.
                            events.remove(e);
                            return e;
                        }
                    }
                    return null;
                }
            })[1];
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AssetManager assets = new AssetManager();
        // The prebuilt resource APK provides the adapter's raw rdm_capabilities, whose id is
        // written into the metadata.
        assets.addAssetPath(new File("target/protocoladapter-res.apk").getAbsolutePath());
        Resources res = new Resources(assets, null, null);
        Bundle meta = new Bundle();
        meta.putString("RDM_SERVICE_PACKAGE_NAME", PA);
        meta.putString("RDM_SERVICE_NAME", "StubProtocolAdapter");
        meta.putInt("RDM_PA_CAPABILITIES", res.getIdentifier("rdm_capabilities", "raw", PA));
        PackageInfo info = new PackageInfo();
        info.packageName = PA;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PA;
        info.applicationInfo.metaData = meta;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registered so that looking up resources for the adapter package returns these Resources,
        // where the capabilities id resolves.
        ShadowPackageManager.resources.put(PA, res);

        adapter = new StubProtocolAdapter(app);
        // The arguments are address, firmware version, serial and battery level, as the device
        // info test checks: 50, R1 and 80 for REMOTE.
        adapter.addDevice(REMOTE.getAddress(), 50, "R1", 80);
        adapter.addDevice(OLD.getAddress(), 100, "R2", 80);
        adapter.addDevice(OLD_LOW.getAddress(), 100, "R3", 15);
        adapter.addDevice(UNCATALOGUED.getAddress(), 1, "R4", 80);
        // Binding to the adapter component yields the stub wrapped as a cross-process binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PA, PA + ".StubProtocolAdapter"), marshalled(adapter));

        // The boot receiver asks for RdmService to start; Robolectric only records that intent, so
        // the service is built here with it.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        controller = Robolectric.buildService(RdmService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, startId);
        // Waits for exactly 13 stored dfu objects, each with a binary URI, before binding.
        waitFor(() -> {
            List<RdmObject> list = RdmDataContractor.getInstance(app).getObjects("dfu_objects");
            return list.size() == 13 && list.stream().allMatch(o -> ((RdmDfuObject) o).getBinaryUri() != null)
                    ? list : null;
        });
        // The binder from onBind is wrapped too, so each call goes through transact as it would
        // from another app.
        manager = IRemoteManager.Stub.asInterface(
                marshalled(controller.get().onBind(new Intent(app, RdmService.class))));
        // registerEventCallback returns true for a callback not yet registered.
        assertTrue(manager.registerEventCallback(client.remote));
    }

    /** A binder as another app reaches it: no local interface, so each asInterface makes a new Proxy. */
    private static IBinder marshalled(IBinder binder) {
        // Each call parcels its arguments and reply, so the same serialization runs as across a
        // real process boundary.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        };
    }

    private void request(String action, RemoteDeviceData device) throws Exception {
        // A true return only means the request was accepted; its answer arrives later through the
        // client callback.
        assertTrue(manager.requestAction(new Intent(action), device));
    }

    /** GET_DEVICE_INFO answered, and the remote cached. */
    private RemoteDeviceInfo cachedDeviceInfo(RemoteDeviceData device) throws Exception {
        request("GET_DEVICE_INFO", device);
        RemoteDeviceInfo info = client.await("result GET_DEVICE_INFO");
        // The callback can arrive before the cache entry is written, so this waits for the entry
        // separately.
        waitFor(() -> cached(device));
        return info;
    }

    /** Hands the service intent that a receiver started to the running RdmService. */
    private void deliverStartedService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService(); // binding the adapter is listed too
        } while (!RdmService.class.getName().equals(started.getComponent().getClassName()));
        // Passes the intent to the running service with a fresh start id.
        controller.withIntent(started).startCommand(0, ++startId);
    }

    private List<String> adapterActions() {
        return adapter.getRequests().stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private long adapterCount(String action) {
        return adapterActions().stream().filter(action::equals).count();
    }

    private RemoteController cached(RemoteDeviceData device) {
        // Reads the service's private mRemoteInfoManager; a null from getRemoteDeviceInfo means
        // the device is not cached.
        RemoteInfoManager info = ReflectionHelpers.getField(controller.get(), "mRemoteInfoManager");
        return info.getRemoteDeviceInfo(device.getAddress());
    }

    private List<Intent> broadcasts(String action, RemoteDeviceData device) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents(); // a synchronized list that RdmService's threads add to
        // Iterating a synchronized list needs its lock, or an add from another thread could break
        // the stream.
        synchronized (sent) {
            return sent.stream()
                    .filter(i -> action.equals(i.getAction()) && device.getAddress().equals(i.getStringExtra("mac")))
                    .collect(Collectors.toList());
        }
    }

    /** The DFU_ACTION broadcasts for the device: started, then ended. */
    private void assertDfuStartedThenEnded(RemoteDeviceData device) {
        // Requires exactly two, so a third DFU_ACTION for the device would keep this waiting until
        // it fails.
        List<Intent> dfuActions = waitFor(() -> {
            List<Intent> sent = broadcasts("com.amazon.device.DFU_ACTION", device);
            return sent.size() == 2 ? sent : null;
        });
        assertTrue(dfuActions.get(0).getBooleanExtra("started", false));
        assertFalse(dfuActions.get(1).getBooleanExtra("started", true));
    }

    private static void until(BooleanSupplier check) {
        waitFor(() -> check.getAsBoolean() ? true : null);
    }

    private static int availableVersion(RemoteDeviceInfo info) {
        // Read by reflection from the info's mAvailableVersion field.
        return ReflectionHelpers.getField(info, "mAvailableVersion");
    }

    private boolean dfuInProgress() {
        try {
            // Wraps RemoteException as an AssertionError so this can serve as a BooleanSupplier.
            return manager.isDfuInProgress();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private void setupDone(int done) {
        // Writes the secure setting user_setup_complete; the refusal test shows START_DFU failing
        // while it is unset.
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", done);
    }

    @Test
    public void adapterRegisteredAtStartRemovedAndAddedWithItsPackage() throws Exception {
        request("GET_DEVICE_INFO", REMOTE);
        // The adapter registered at startup answers this first request.
        client.await("result GET_DEVICE_INFO");

        // DeviceInfoReceiver asks for a service start rather than calling the service, so the
        // recorded intent is delivered by hand.
        new DeviceInfoReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", PA, null)));
        deliverStartedService();
        request("GET_DEVICE_INFO", REMOTE);
        // With the adapter package gone, the same request fails.
        client.await("error GET_DEVICE_INFO");

        new DeviceInfoReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", PA, null)));
        deliverStartedService();
        request("GET_DEVICE_INFO", REMOTE);
        client.await("result GET_DEVICE_INFO");
    }

    @Test
    public void clientCallbacksRegisterUnregisterAndValidate() throws Exception {
        Client other = new Client();
        assertTrue(manager.registerEventCallback(other.remote));
        assertTrue(manager.validateConnection(other.remote));
        assertTrue(manager.unregisterEventCallback(other.remote));
        // A second unregister returns false because the callback is already gone.
        assertFalse(manager.unregisterEventCallback(other.remote));

        request("GET_DEVICE_INFO", REMOTE);
        client.await("result GET_DEVICE_INFO");
        // Only the client that is still registered gets the answer.
        assertTrue(other.events.isEmpty());
    }

    @Test
    public void deviceInfoFromAdapterThenCacheAndErrorWithoutAdapter() throws Exception {
        // Version 50 comes from the adapter, and 49 is the catalogue's version for pid 1042.
        RemoteDeviceInfo first = cachedDeviceInfo(REMOTE);
        assertEquals(50, first.getFirmwareVersion());
        assertEquals(49, availableVersion(first));
        assertEquals("R1", first.getSerialNumber());
        assertEquals(80, first.getBatteryLevel());

        request("GET_DEVICE_INFO", REMOTE);
        RemoteDeviceInfo second = client.await("result GET_DEVICE_INFO");
        assertEquals(50, second.getFirmwareVersion());
        assertEquals(49, availableVersion(second));
        // The second answer came from the cache, since the adapter saw only one request.
        assertEquals(1, adapterCount("GET_DEVICE_INFO"));

        request("GET_DEVICE_INFO", UNSERVED);
        assertEquals(UNSERVED.getAddress(), client.await("error GET_DEVICE_INFO").getRemoteData().getAddress());
    }

    @Test
    public void startDfuRefusedBeforeSetupAndWithoutNewerFirmware() throws Exception {
        // Refused because setup is not yet complete.
        request("START_DFU", OLD);
        client.await("error START_DFU");
        setupDone(1);
        // After setup, pid 4660 has no catalogue firmware and is refused as well; neither request
        // reaches the adapter.
        request("START_DFU", UNCATALOGUED);
        client.await("error START_DFU");
        assertFalse(manager.isDfuInProgress());
        assertTrue(adapter.getRequests().isEmpty());
    }

    @Test
    public void startDfuSendsFirmwareAndReportsCompletion() throws Exception {
        setupDone(1);
        request("START_DFU", OLD);
        // The adapter answers from its main thread, which runs only when the test idles it.
        for (int i = 0; i < 500 && !dfuInProgress(); i++) {
            Thread.sleep(20);
        }
        assertTrue(manager.isDfuInProgress());

        client.await("result START_DFU");
        // DFU_COMPLETED reports the device at the catalogue's version, 140.
        assertEquals(140, client.await("result DFU_COMPLETED").getFirmwareVersion());
        until(() -> !dfuInProgress());

        Intent sent = adapter.getRequests().get(0);
        // The adapter's first intent carries the stored binary for pid 1043 as clip data, with
        // read permission granted.
        RdmDfuObject firmware = (RdmDfuObject) RdmDataContractor.getInstance(app).getObjects("dfu_objects").stream()
                .filter(o -> ((RdmDfuObject) o).getPid() == 1043).findFirst().get();
        assertEquals(firmware.getBinaryUri(), sent.getClipData().getItemAt(0).getUri().toString());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(140, sent.getIntExtra("available_version", -1));
        assertEquals(0, sent.getIntExtra("current_version", -1));

        assertDfuStartedThenEnded(OLD);
    }

    @Test
    public void deviceInfoChainsSilentDfuOnlyAboveLowBattery() throws Exception {
        setupDone(1);
        // OLD_LOW's battery of 15 stops the automatic DFU that follows device info: the client
        // gets a START_DFU error, and the adapter gets no START_DFU.
        request("GET_DEVICE_INFO", OLD_LOW);
        client.await("error START_DFU");
        assertEquals(0, adapterCount("START_DFU"));

        // At battery 80, OLD gets a DFU without any START_DFU request from the client.
        request("GET_DEVICE_INFO", OLD);
        assertEquals(140, client.await("result DFU_COMPLETED").getFirmwareVersion());
        assertEquals(1, adapterCount("START_DFU"));
        assertDfuStartedThenEnded(OLD);
    }

    @Test
    public void startDfuRefusedByTheBoundAdapterIsReportedAndEndsTheDfu() throws Exception {
        setupDone(1);
        cachedDeviceInfo(REMOTE); // binds the adapter
        // This device passes the catalogue check, reaches the adapter once, and is refused there.
        request("START_DFU", UNSERVED_BY_ADAPTER);
        client.await("error START_DFU");
        until(() -> !dfuInProgress());
        assertEquals(1, adapterCount("START_DFU"));
    }

    @Test
    public void adapterThatCrashedIsBoundAnewWithoutItsOldRequestSentAgain() throws Exception {
        cachedDeviceInfo(REMOTE); // binds the adapter
        // The adapter's process dies: the platform tells the connections bound to it, then brings
        // back those still bound when the process restarts.
        ComponentName component = new ComponentName(PA, PA + ".StubProtocolAdapter");
        // Iterates over a copy, so a connection callback that changes the bound list cannot
        // disturb the loop.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(component);
        }
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceConnected(component, marshalled(adapter));
        }
        request("GET_DEVICE_INFO", OLD);
        client.await("result GET_DEVICE_INFO");
        // Only two GET_DEVICE_INFO intents, the one before the crash and the new one, so
        // reconnecting resent nothing.
        assertEquals(List.of("GET_DEVICE_INFO", "GET_DEVICE_INFO"), adapterActions());
    }

    @Test
    public void remoteLoggingDelayedThrottledAndDroppedBeforeSetup() throws Exception {
        // Before setup, logging is answered with the completion broadcast but never reaches the
        // adapter.
        request("REMOTE_LOGGING", REMOTE);
        until(() -> !broadcasts(ACTION_COMPLETE, REMOTE).isEmpty());

        setupDone(1);
        // After setup, logging is delayed and has not reached the adapter by the time the later
        // request is answered.
        request("REMOTE_LOGGING", OLD);
        // This request binds the adapter and passes the same handler thread as the logging one.
        request("GET_DEVICE_INFO", REMOTE);
        client.await("result GET_DEVICE_INFO");
        assertEquals(0, adapterCount("REMOTE_LOGGING"));

        // Advancing the main looper by a minute releases the delayed logging request.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        until(() -> !broadcasts(ACTION_COMPLETE, OLD).isEmpty());
        assertEquals(1, adapterCount("REMOTE_LOGGING"));

        // Once the cached OLD entry has a positive logTime, a second logging request completes
        // with a broadcast but adds no adapter request, even a minute later.
        until(() -> cached(OLD) != null && cached(OLD).logTime > 0);
        request("REMOTE_LOGGING", OLD);
        until(() -> broadcasts(ACTION_COMPLETE, OLD).size() == 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // A request on the same handler thread, answered, shows that no logging request was left
        // waiting.
        request("GET_DEVICE_INFO", UNCATALOGUED);
        client.await("result GET_DEVICE_INFO");
        assertEquals(1, adapterCount("REMOTE_LOGGING"));
    }

    @Test
    public void unpairWipeFactoryResetDeviceResetAndResetConnection() throws Exception {
        cachedDeviceInfo(REMOTE);
        // unpair drops the cached entry and reaches the adapter once.
        request("unpair", REMOTE);
        until(() -> cached(REMOTE) == null);
        until(() -> adapterCount("unpair") == 1);

        cachedDeviceInfo(REMOTE);
        request("REMOTE_WIPE", REMOTE);
        // Wipe is answered as REMOTE_WIPE_COMPLETE and clears the cached entry.
        client.await("result REMOTE_WIPE_COMPLETE");
        until(() -> cached(REMOTE) == null);
        request("FACTORY_RESET", REMOTE);
        client.await("result FACTORY_RESET_COMPLETE");

        cachedDeviceInfo(REMOTE);
        // A device reset also clears the cached entry.
        request("REMOTE_DEVICE_RESET", REMOTE);
        until(() -> cached(REMOTE) == null);

        // RESET_CONNECTION takes no device: the answer carries null, and the adapter records one
        // reset with reason screen_off.
        assertTrue(manager.requestAction(new Intent("RESET_CONNECTION"), null));
        assertNull(client.await("result RESET_CONNECTION"));
        assertEquals(List.of("screen_off"), adapter.getResets());
    }

    @Test
    public void batteryLevelUpdatesCacheAndReportAsksHidProfile() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(REMOTE.getAddress());
        cachedDeviceInfo(REMOTE);

        // The battery update goes through the receiver and a started-service intent; the next
        // answer shows 42 from the cache, with no new adapter request.
        new RemoteBatteryLevelReceiver().onReceive(app,
                new Intent("amazon.bluetooth.input.profile.action.BATTERY_LEVEL_UPDATE")
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra("amazon.bluetooth.BluetoothInputDevice.extra.BATTERY_LEVEL", 42));
        deliverStartedService();
        request("GET_DEVICE_INFO", REMOTE);
        assertEquals(42, client.await("result GET_DEVICE_INFO").getBatteryLevel());
        assertEquals(1, adapterCount("GET_DEVICE_INFO"));

        BluetoothInputDevice hid = new BluetoothInputDevice();
        // Once a HID profile proxy is set, a found battery report makes the service ask that proxy
        // about the device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(4, hid);
        new RemoteBatteryLevelReceiver().onReceive(app,
                new Intent("amazon.bluetooth.input.profile.action.BATTERY_REPORT_FOUND")
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        until(() -> hid.getAskedAddresses().contains(REMOTE.getAddress()));
    }
}
