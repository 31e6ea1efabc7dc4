/*
 * Delivers BOOT_COMPLETED to BootReceiver, starts RdmService with the intent the receiver asked
 * for, and waits until the data store holds 13 dfu_objects, each with a binary URI. For each
 * object it checks that the URI belongs to the app's file provider. It also checks that the URI's
 * content equals the raw resource named by the file name up to its first dot.
 */
package com.amazon.device.rdmapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.device.RdmDfuObject;
import com.amazon.device.rdmapplication.receivers.BootReceiver;
import com.amazon.device.rdmapplication.services.RdmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootStartTest {

    @Test
    public void bootLoadsTheFirmwareCatalogueAsContentUris() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver is expected to start a service, and Robolectric records that start, so the
        // test can check that the boot action is passed on.
        Intent started = org.robolectric.Shadows.shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());
        // Flags 0 and start id 1, as for the first start of the service.
        Robolectric.buildService(RdmService.class, started).create().startCommand(0, 1);

        // The lambda gives null until all 13 objects exist and each has a binary URI, and then
        // gives the list itself.
        List<RdmObject> objects = TestUtil.waitFor(() -> {
            List<RdmObject> list = RdmDataContractor.getInstance(app).getObjects("dfu_objects");
            return list.size() == 13 && list.stream().allMatch(o -> ((RdmDfuObject) o).getBinaryUri() != null) ? list : null;
        });
        Resources res = app.getResources();
        for (RdmObject object : objects) {
            RdmDfuObject dfu = (RdmDfuObject) object;
            System.out.println("loaded firmware pid=" + dfu.getPid() + " vid=" + dfu.getVid()
                    + " version=" + dfu.getVersion() + " uri=" + dfu.getBinaryUri());
            Uri uri = Uri.parse(dfu.getBinaryUri());
            assertTrue(uri.toString().startsWith("content://com.amazon.rdm.fileprovider/"));
            // Example: "fw_7.bin" gives the resource name "fw_7". A file name without a dot makes
            // indexOf return -1, and substring then throws.
            String rawName = dfu.getFileName().substring(0, dfu.getFileName().indexOf('.'));
            int rawId = res.getIdentifier(rawName, "raw", app.getPackageName());
            // The file name is the failure message, so a mismatch names the firmware file whose
            // bytes differ.
            assertArrayEquals(dfu.getFileName(), readAll(res.openRawResource(rawId)),
                    readAll(app.getContentResolver().openInputStream(uri)));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }
}
