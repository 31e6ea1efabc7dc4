/*
 * Configures the rdm_device id with device entries that point at zip files on the host's local
 * https server, boots the app and checks what the data store then offers. An entry whose zip
 * contains its configured file name must get a file-provider content URI whose bytes are that zip
 * entry. An entry whose zip lacks the name is requested once and then keeps no binary URI, no file
 * URI and no extracted file. The second test stores an entry with an empty JSON value and
 * configures an entry with no URL and an unbundled file name. It checks that neither of these
 * stops the valid entry from being offered.
 */
package com.amazon.device.rdmapplication;

import static com.amazon.device.rdmapplication.ConfigHost.DEVICE_APP_ID;
import static com.amazon.device.rdmapplication.TestUtil.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.device.RdmDfuObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostShadows.KeepingServiceManager.class)
public class DeviceFirmwareTest {

    /**
     * Builds an in-memory zip holding one entry with the given name and bytes.
     */
    private static byte[] zip(String entryName, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
        }
        return bytes.toByteArray();
    }

    /**
     * Every entry uses vid 369, so stored() can tell the entries apart by pid alone.
     */
    private static JSONObject device(int pid, int version, String fileName, String url) throws Exception {
        return new JSONObject().put("type", 0).put("pid", pid).put("vid", 369).put("version", version)
                .put("fileName", fileName).put("url", url);
    }

    /**
     * Returns null until the data store holds an object for this pid and vid.
     */
    private static RdmDfuObject stored(ConfigHost host, int pid) {
        return (RdmDfuObject) RdmDataContractor.getInstance(host.app).getObject("dfu_objects",
                new JSONObject(Map.of("pid", pid, "vid", 369)));
    }

    @Test
    public void configuredFirmwareZipIsDownloadedExtractedAndOffered() throws Exception {
        try (ConfigHost host = new ConfigHost(60000)) {
            byte[] firmware = "device firmware 7".getBytes(UTF_8);
            // serve returns the URL that a download must fetch; the first zip holds a differently
            // named entry, not fw_8.bin.
            String withoutEntry = host.server.serve("/other.zip", zip("readme.txt", firmware));
            String withEntry = host.server.serve("/fw.zip", zip("fw_7.bin", firmware));
            // The failing entry 4661 is listed first, so the valid entry 4660 is reached only
            // after it.
            host.arcus.overwriteConfiguration(DEVICE_APP_ID, new JSONObject().put("devices", new JSONArray()
                    .put(device(4661, 8, "fw_8.bin", withoutEntry))
                    .put(device(4660, 7, "fw_7.bin", withEntry))).toString());
            host.boot();

            // Downloads run one at a time, in the configuration's order.
            RdmDfuObject offered = waitFor(() -> Optional.ofNullable(stored(host, 4660))
                    .filter(o -> o.getBinaryUri() != null).orElse(null));
            assertEquals(7, offered.getVersion());
            Uri uri = Uri.parse(offered.getBinaryUri());
            assertEquals("content", uri.getScheme());
            assertEquals("com.amazon.rdm.fileprovider", uri.getAuthority());
            try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(firmware, in.readAllBytes());
            }
            // Only the binary URI is set on an offered object; its file URI stays null.
            assertNull(offered.getFileUri());

            RdmDfuObject notOffered = stored(host, 4661);
            // The zip without the entry is fetched exactly once, with no retry.
            assertEquals(1, host.server.requests("/other.zip"));
            assertNull(notOffered.getBinaryUri());
            assertNull(notOffered.getFileUri());
            // No extracted file for pid 4661, vid 369, version 8 may be left in the app's external
            // files directory.
            assertFalse(new File(host.app.getExternalFilesDir(null), "[4661,369]_8").exists());
        }
    }

    @Test
    public void storedEntryWithoutItsFieldsAndFileNameWithoutResourceAreSkipped() throws Exception {
        try (ConfigHost host = new ConfigHost(60000)) {
            // Preloads the device store with an entry for pid 4662 whose value is an empty JSON
            // object, so none of its fields exist.
            host.app.getSharedPreferences("com.amazon.device.rdmapplication.device_objects", Context.MODE_PRIVATE)
                    .edit().putString("[4662,369]", "{}").commit();
            String withEntry = host.server.serve("/fw.zip", zip("fw_7.bin", "device firmware 7".getBytes(UTF_8)));
            // The 4661 entry has a null URL and a file name with no bundled raw resource.
            host.arcus.overwriteConfiguration(DEVICE_APP_ID, new JSONObject().put("devices", new JSONArray()
                    .put(device(4661, 8, "unbundled_8.bin", null))
                    .put(device(4660, 7, "fw_7.bin", withEntry))).toString());
            host.boot();

            // Waiting for the 4660 binary URI shows that neither unusable entry stopped
            // processing.
            waitFor(() -> Optional.ofNullable(stored(host, 4660)).map(RdmDfuObject::getBinaryUri).orElse(null));
            assertNull(stored(host, 4661).getBinaryUri());
        }
    }
}
