/*
 * Robolectric tests drive the Wi-Fi DFU receivers and services against a stub device tool that
 * installDeviceTool places on the host file system once per class, together with the device table
 * the tool reads and a driver table of battery levels. Silent-DFU tests start SilentDFUService,
 * which binds to the in-process TaskRunnerService that bindTaskRunner registers. They then check
 * the dialogs, the image written beside the table under the device's colon-free MAC, and the
 * broadcast order that assertCompletion checks. Version tests go through queryDevice, which sends
 * DEVICE_VERSION, runs the service it starts and returns the DFU_QUERY_INFO reply. Other tests
 * cover image versions from asset names, device types from the controller provider,
 * remote-connected handling and notification dismissal.
 */
package com.amazon.device.rdmapplication.wifidfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.device.rdmapplication.R;
import com.amazon.device.rdmapplication.TestUtil;
import com.amazon.device.rdmapplication.wifidfu.api.NotificationCancelReceiver;
import com.amazon.device.rdmapplication.wifidfu.api.RemoteConnectedHandlerService;
import com.amazon.device.rdmapplication.wifidfu.api.VersionQueryReceiver;
import com.amazon.device.rdmapplication.wifidfu.api.VersionQueryReceiverService;
import com.amazon.device.rdmapplication.wifidfu.service.SilentDFUService;
import com.amazon.device.rdmapplication.wifidfulib.dfu.DFU;
import com.amazon.device.rdmapplication.wifidfulib.dfu.ProgressLogger;
import com.amazon.device.rdmapplication.wifidfulib.dfu.WifiDFU;
import com.amazon.device.rdmapplication.wifidfulib.service.TaskRunnerService;
import com.amazon.device.rdmapplication.wifidfulib.tasks.DfuUpdateTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Silent Wi-Fi DFU, image and device versions, remote connected, notification dismiss. */
@RunWith(RobolectricTestRunner.class)
public class WifiDfuTest {
    /**
     * Each MAC is used by one test family, so images and cached state written for one device do
     * not leak into another test's checks.
     */
    private static final String NEFARIO = "A0:B1:C2:D3:E4:F5";
    private static final String GELATO = "A0:B1:C2:D3:E4:01";
    private static final String GELATO_DFU = "A0:B1:C2:D3:E4:02";
    private static final String GELATO_LOW = "A0:B1:C2:D3:E4:03";
    private static final String GELATO_CANCEL = "A0:B1:C2:D3:E4:04";
    private static final String TABLE = "/data/local/tmp/libtftpc_devices";
    private static final String WPAN = "/sys/class/ozmo_wpan/ozwpan/devices"; // on the tmpfs of stubs/ozwpan

    /** The device's part: its tool, the Wi-Fi controllers it reaches, their batteries and the cache partition. */
    @BeforeClass
    public static void installDeviceTool() throws Exception {
        // Tests run on the JVM, so this absolute path is on the host file system, where the code
        // under test looks for the tool.
        File tool = new File("/system/bin/libtftpc");
        tool.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/libtftpc"), tool.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Executable for every user, not only the owner, so the tool can be launched whichever
        // account runs the tests.
        tool.setExecutable(true, false);
        File table = new File(TABLE);
        table.getParentFile().mkdirs();
        // Tab-separated rows give an index, the MAC, the DSN and version fields; Nefario's row has
        // a fifth field, 258, which is the version queries report for it, while Gelato rows report
        // their fourth field, 54.
        Files.write(table.toPath(), ("3\t" + NEFARIO + "\tG0F0NEFARIO12345\t30\t258\n"
                + "7\t" + GELATO + "\tG0G0GELATO000001\t54\n"
                + "8\t" + GELATO_DFU + "\tG0G0GELATO000002\t54\n"
                + "9\t" + GELATO_LOW + "\tG0G0GELATO000003\t54\n"
                + "10\t" + GELATO_CANCEL + "\tG0G0GELATO000004\t54\n").getBytes());
        // Only the three devices that receive images here are cleared, so a stale image cannot
        // make the low-battery test see a file it never sent.
        for (String mac : new String[] {"A0B1C2D3E402", "A0B1C2D3E403", "A0B1C2D3E404"}) {
            Files.deleteIfExists(Paths.get(TABLE + "." + mac)); // images a run before sent
        }
        // The WPAN driver's table: the MAC without colons, its raw battery level (0-255) fifth.
        File wpan = new File(WPAN);
        wpan.getParentFile().mkdirs();
        // The second column matches the index in the device table; Nefario's 128 of 255 is
        // reported as battery 50, and GELATO_LOW's 38 (about 15 percent) makes the update fail on
        // low battery.
        Files.write(wpan.toPath(), ("A0B1C2D3E4F5 3 1 0 128\nA0B1C2D3E402 8 1 0 200\nA0B1C2D3E403 9 1 0 38\n"
                + "A0B1C2D3E404 10 1 0 200\n").getBytes());
        // The cache partition directory must exist before any update writes to it.
        new File("/cache").mkdirs();
    }

    /**
     * The image sent for version 54 must byte-match the 55 asset, and the task runner must drop
     * the address afterwards.
     */
    @Test
    public void silentDfuRunsTheUpdateTaskToSuccess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskRunnerService runner = bindTaskRunner(app);
        queryDevice(GELATO_DFU, new RemoteDevice(GELATO_DFU, new int[] {1})); // the device's type is learnt

        // The title must be built from the format string and the full remote name, with a trailing
        // newline.
        SilentDFUService service = startSilentDfu(new Intent().putExtra("address", GELATO_DFU).putExtra("type", 16));
        assertEquals(String.format(app.getString(R.string.dfu_updating_title), app.getString(R.string.remote_name_full))
                + "\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // The lambda yields null until the service has stopped itself, so the wait lasts until the
        // update has ended.
        TestUtil.waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null);
        assertEquals(String.format(app.getString(R.string.remote_update_successful_title),
                app.getString(R.string.remote_name_full)) + "\n",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        try (InputStream image = app.getAssets().open("nonsec_gelato_55.bin")) { // version 54 gets the 55 image
            assertArrayEquals(image.readAllBytes(), Files.readAllBytes(Paths.get(TABLE + ".A0B1C2D3E402")));
        }
        // The task's completion runs on the main looper after a delay, so it is idled for 4
        // seconds before the runner's table is checked.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(runner.getStatus(GELATO_DFU));
        assertCompletion(app, GELATO_DFU, "SUCCESS");
    }

    @Test
    public void silentDfuKeepsTheImageOfTheRequestItAcceptedWhenAnotherArrivesBeforeTheTaskService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindTaskRunner(app);
        queryDevice(GELATO_DFU, new RemoteDevice(GELATO_DFU, new int[] {1}));
        File image = File.createTempFile("OZ20A_", "_56.bin");
        image.deleteOnExit();
        // The service is built but not started, so onStartCommand can be called twice by hand
        // before the bind callback is delivered.
        SilentDFUService service = Robolectric.buildService(SilentDFUService.class).create().get();
        Intent request = new Intent("com.amazon.device.bluetoothdfu.action.SILENT_DFU")
                .putExtra("address", GELATO_DFU).putExtra("type", 16);
        // Both starts come before the main looper delivers the task service's connection.
        service.onStartCommand(new Intent(request).putExtra("fileUri", Uri.fromFile(image).toString()), 0, 1);
        // Start id 2 arrives while the task service is still unbound; the test expects the first
        // request's image to be the one used.
        service.onStartCommand(request, 0, 2);

        TestUtil.waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null);
        // The log must name the temp image, which shows that the later request without a fileUri
        // did not replace it.
        assertTrue(ShadowLog.getLogsForTag("dfu.api").stream().anyMatch(l -> l.msg.contains(image.getName())));
    }

    @Test
    public void silentDfuOnLowBatteryFailsWithoutSendingAnImage() {
        Application app = RuntimeEnvironment.getApplication();
        bindTaskRunner(app);
        SilentDFUService service = startSilentDfu(new Intent().putExtra("address", GELATO_LOW).putExtra("type", 16));
        // The dialog is captured before the update ends so the test can check that this same
        // dialog was dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        TestUtil.waitFor(() -> shadowOf(service).isStoppedBySelf() ? true : null);
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("dfu.api").stream().anyMatch(l -> l.msg.contains("DfuLowBatteryException")));
        // No image file may appear for this MAC, because the low-battery check fails before
        // anything is sent.
        assertFalse(new File(TABLE + ".A0B1C2D3E403").exists());
        assertCompletion(app, GELATO_LOW, "FAILURE");
    }

    @Test
    public void anEarlierTaskEndingLeavesTheNewerTaskOfItsAddressInTheTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskRunnerService runner = bindTaskRunner(app);
        DfuUpdateTask earlier = new DfuUpdateTask(app, DFU.acquire(GELATO_LOW, 16));
        runner.startTask(GELATO_LOW, earlier);
        // get returns once the background work ends, but AsyncTask marks FINISHED only after its
        // completion runs on the main looper, which has not been idled yet.
        earlier.get(30, TimeUnit.SECONDS); // ended; its completion waits on the main looper
        DfuUpdateTask newer = new DfuUpdateTask(app, DFU.acquire(GELATO_LOW, 16));
        // The newer task is registered under the same address while the earlier one's completion
        // is still pending.
        runner.startTask(GELATO_LOW, newer);

        // Running main-looper tasks one at a time lets the earlier task finish without also
        // draining the newer task's completion.
        while (earlier.getStatus() != AsyncTask.Status.FINISHED) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The earlier task's completion must not remove the entry, since the address now belongs
        // to the newer task.
        assertNotNull(runner.getStatus(GELATO_LOW));
        TestUtil.waitFor(() -> newer.getStatus() == AsyncTask.Status.FINISHED ? true : null);
        assertNull(runner.getStatus(GELATO_LOW));
    }

    @Test
    public void aCancelledUpdateCompletesOnceOnTheMainThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskRunnerService runner = bindTaskRunner(app);
        queryDevice(GELATO_CANCEL, new RemoteDevice(GELATO_CANCEL, new int[] {1}));
        runner.startTask(GELATO_CANCEL, new DfuUpdateTask(app, DFU.acquire(GELATO_CANCEL, 16)));
        List<Object> completions = new CopyOnWriteArrayList<>();
        // The listener records the result, then whether it ran on the main thread, so each
        // completion adds exactly two entries.
        runner.addListener(GELATO_CANCEL, new ProgressLogger.EventListener() {
            @Override
            public void onEvent(ProgressLogger.Event event) {
            }

            @Override
            public void onCompletion(ProgressLogger.UpdateResult result, String message) {
                completions.add(result);
                completions.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        // Cancelled once the image is sent, while the update waits to broadcast its completion.
        TestUtil.waitFor(() -> new File(TABLE + ".A0B1C2D3E404").exists() ? true : null);
        runner.cancelTask(GELATO_CANCEL);
        TestUtil.waitFor(() -> completions.isEmpty() ? null : true);
        // Draining the main looper gives any second completion a chance to run; if one did, the
        // list would have four entries and fail the check.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(ProgressLogger.UpdateResult.ERROR_CANCELLED, true), completions);
    }

    /**
     * Marks device setup complete in secure settings, then registers the runner's binder so any
     * bindService call to TaskRunnerService gets this instance.
     */
    private static TaskRunnerService bindTaskRunner(Application app) {
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        TaskRunnerService runner = Robolectric.buildService(TaskRunnerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TaskRunnerService.class), runner.onBind(null));
        return runner;
    }

    /** The update task's start and completion broadcasts, then the end of the DFU. */
    private static void assertCompletion(Application app, String mac, String result) {
        // indexOf finds the first broadcast of each action and returns -1 when one is absent, so
        // started >= 0 with started < completed < ended fails if any broadcast is missing or out
        // of order.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int started = indexOf(sent, "com.amazon.device.bluetoothdfu.action.DFU_UPDATE_TASK_STARTED");
        int completed = indexOf(sent, "com.amazon.device.bluetoothdfu.action.DFU_UPDATE_TASK_COMPLETED");
        int ended = indexOf(sent, "com.amazon.device.DFU_ACTION");
        assertTrue(started >= 0 && started < completed && completed < ended);
        assertEquals(mac, sent.get(completed).getStringExtra("mac"));
        assertEquals(result, sent.get(completed).getStringExtra("dfuResult"));
        assertEquals(mac, sent.get(ended).getStringExtra("mac"));
        // The default true means a missing started extra also fails the check.
        assertFalse(sent.get(ended).getBooleanExtra("started", true));
    }

    @Test
    public void silentDfuWithoutAddressTypeOrLoadableImageStopsWithoutATask() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File large = File.createTempFile("OZ20A_", "_56.bin");
        large.deleteOnExit();
        // 2000001 bytes is larger than the service accepts, so loading the image fails.
        Files.write(large.toPath(), new byte[2000001]);
        Intent[] requests = {
                new Intent().putExtra("type", 16),
                new Intent().putExtra("address", GELATO_DFU),
                new Intent().putExtra("address", GELATO_DFU).putExtra("type", 16)
                        .putExtra("fileUri", "file:///nonexistent/OZ20A_56.bin"),
                new Intent().putExtra("address", GELATO_DFU).putExtra("type", 16)
                        .putExtra("fileUri", Uri.fromFile(large).toString())};
        // The requests lack, in turn, a type, an address, a readable file and a loadable file;
        // each must make the service stop itself.
        for (Intent request : requests) {
            assertTrue(shadowOf(startSilentDfu(request)).isStoppedBySelf());
        }
        // This test never calls bindTaskRunner, so an empty list shows that no request got as far
        // as binding the task service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void imageVersionsAnswerTheOrderedBroadcastFromTheAssetNames() {
        // The values come from the numbers in the bundled asset names, for example
        // nonsec_gelato_55.bin gives 55.
        Bundle answer = imageVersions(RuntimeEnvironment.getApplication());
        assertEquals(12, answer.getInt("version_gadget"));
        assertEquals(55, answer.getInt("version_gelato"));
        assertEquals(30, answer.getInt("version_nefario"));
    }

    @Test
    public void imageVersionsAnswerAnErrorForAnImageTooLargeToLoad() throws Exception {
        // A mocked AssetManager lists a single oversized image, so the error path runs without
        // changing the real assets.
        AssetManager assets = mock(AssetManager.class);
        when(assets.list("")).thenReturn(new String[] {"Gadget_13.bin"});
        when(assets.open("Gadget_13.bin", AssetManager.ACCESS_BUFFER)).thenReturn(new ByteArrayInputStream(new byte[2000001]));
        Bundle answer = imageVersions(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        assertNotNull(answer.getString("error"));
        // On error, no version key is added for the image that failed to load.
        assertFalse(answer.containsKey("version_gadget"));
    }

    /** Delivered as the platform delivers an ordered broadcast: Robolectric's sendOrderedBroadcast
     * drops the sender's final receiver once a receiver aborts. */
    private static Bundle imageVersions(Context context) {
        VersionQueryReceiver receiver = new VersionQueryReceiver();
        // The arguments are the result code, no data and no extras, a registered receiver, ordered
        // true and sticky false, then no token, user 0 and flags 0; ordered delivery lets the
        // receiver set result extras and abort.
        receiver.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_OK, null, null,
                BroadcastReceiver.PendingResult.TYPE_REGISTERED, true, false, null, 0, 0));
        receiver.onReceive(context, new Intent("com.amazon.device.bluetoothdfu.action.IMAGE_VERSIONS"));
        // With false, no empty Bundle is created, so the extras are exactly those the receiver
        // set.
        return receiver.getResultExtras(false);
    }

    @Test
    public void deviceTypesAreReadFromTheControllerProvider() {
        // The controller provider's cursor has one row, type 32 for Nefario, which is the single
        // map entry expected back.
        MatrixCursor devices = new MatrixCursor(new String[] {"type", "address"});
        devices.addRow(new Object[] {32, NEFARIO});
        ContentProvider provider = mock(ContentProvider.class);
        when(provider.query(any(), any(), any(), any(), any())).thenReturn(devices);
        ShadowContentResolver.registerProviderInternal("com.amazon.device.controller.provider", provider);
        assertEquals(Collections.singletonMap(NEFARIO, 32), WifiDFU.getWifiDeviceType(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void batteryReadsLeaveTheDriverTableClosed() throws Exception {
        queryDevice(NEFARIO, new RemoteDevice(NEFARIO, new int[] {1, 3}));
        // Each entry in /proc/self/fd links to an open file; resolving it to the WPAN path would
        // mean the battery read left the driver table open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(WPAN, fd.getCanonicalPath());
        }
    }

    @Test
    public void deviceVersionIsReadThroughTheToolThenCachedWhileInUseElseAnError() throws Exception {
        // With a RemoteDevice given, the reply carries the tool's version, DSN, battery and device
        // type.
        Bundle nefario = queryDevice(NEFARIO, new RemoteDevice(NEFARIO, new int[] {1, 3}));
        assertEquals(NEFARIO, nefario.getString("mac"));
        assertEquals(258, nefario.getInt("version"));
        assertEquals("G0F0NEFARIO12345", nefario.getString("dsn"));
        assertEquals(50, nefario.getInt("battery")); // raw 128 of 255
        assertEquals(32, nefario.getInt("device_type"));

        Bundle gelato = queryDevice(GELATO, new RemoteDevice(GELATO, new int[] {1}));
        assertEquals(54, gelato.getInt("version"));
        assertEquals("G0G0GELATO000001", gelato.getString("dsn"));
        assertEquals(16, gelato.getInt("device_type"));

        // While a DFU holds Nefario, the reply comes from cache without asking the tool, and it
        // carries no device type.
        DFU inUse = DFU.acquire(NEFARIO);
        try {
            Bundle cached = queryDevice(NEFARIO, null);
            assertEquals(258, cached.getInt("version"));
            assertEquals("G0F0NEFARIO12345", cached.getString("dsn"));
            assertFalse(cached.containsKey("device_type"));
        } finally {
            // Releasing in finally keeps Nefario available to later tests even if an assertion
            // fails.
            inUse.release();
        }

        // This MAC is in neither table, so the reply carries an error and no version.
        Bundle unknown = queryDevice("00:11:22:33:44:55", null);
        assertNotNull(unknown.getString("error"));
        assertFalse(unknown.containsKey("version"));
    }

    @Test
    public void remoteConnectedForADeviceThisVersionCannotTypeStartsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getServiceInfo throws if the service is not declared in the manifest, so this call
        // checks the declaration.
        app.getPackageManager().getServiceInfo(new ComponentName(app, RemoteConnectedHandlerService.class), 0);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A0:B1:C2:D3:E4:77");
        Intent connected = new Intent("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // handleIntent runs the intent service's work synchronously, so the checks that follow see
        // its result.
        Robolectric.buildIntentService(RemoteConnectedHandlerService.class, connected).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowLog.getLogsForTag("dfu.RemConnectedHandler").stream()
                .anyMatch(l -> l.msg.equals("device type DfuException")));
    }

    @Test
    public void notificationCancelCancelsTheGivenIdOnly() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(0, new Notification.Builder(app).setSmallIcon(R.drawable.ic_thunder).build());
        NotificationCancelReceiver receiver = new NotificationCancelReceiver();
        Intent dismiss = new Intent("com.amazon.internal.bluetoothdfu.CANCEL_NOTIFICATION");
        // Without an id extra, the notification with id 0 must stay posted.
        receiver.onReceive(app, dismiss);
        assertEquals(1, shadowOf(manager).size());
        receiver.onReceive(app, dismiss.putExtra(NotificationCancelReceiver.EXTRA_NOTIFICATION_ID, 0));
        assertEquals(0, shadowOf(manager).size());
    }

    private static SilentDFUService startSilentDfu(Intent request) {
        // The action is set on the caller's own intent, which is then passed to create and to
        // startCommand with flags 0 and start id 1.
        request.setAction("com.amazon.device.bluetoothdfu.action.SILENT_DFU");
        return Robolectric.buildService(SilentDFUService.class, request).create().startCommand(0, 1).get();
    }

    /** Sends DEVICE_VERSION to the receiver, runs the service it starts, returns the DFU_QUERY_INFO extras. */
    private static Bundle queryDevice(String mac, RemoteDevice remote) {
        Application app = RuntimeEnvironment.getApplication();
        Intent query = new Intent("com.amazon.device.bluetoothdfu.action.DEVICE_VERSION").putExtra("mac", mac);
        if (remote != null) {
            query.putExtra("remote_device", remote);
        }
        new VersionQueryReceiver().onReceive(app, query);
        // getNextStartedService removes the intent it returns, so each call sees only the service
        // this query started.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VersionQueryReceiverService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(VersionQueryReceiverService.class, started).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent info = sent.get(indexOf(sent, "com.amazon.device.bluetoothdfu.action.DFU_QUERY_INFO"));
        // Clearing broadcasts keeps indexOf in the next call from finding an earlier reply first.
        shadowOf(app).clearBroadcastIntents();
        return info.getExtras();
    }

    private static int indexOf(List<Intent> intents, String action) {
        for (int i = 0; i < intents.size(); i++) {
            if (action.equals(intents.get(i).getAction())) {
                return i;
            }
        }
        return -1;
    }
}
