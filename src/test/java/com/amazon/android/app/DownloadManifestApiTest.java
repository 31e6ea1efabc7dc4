/*
 * Writes a version-1 download manifest with ManifestWriterV1 and reads it back through the reader
 * that readVersion selects. It checks that each entry's source and destination URIs are built from
 * its generators and arguments. It also checks that getNextUris returns the character offset where
 * the entry starts in the file. A reader initialised at such an offset resumes at that entry. An
 * unreadable version yields -1, and version 2 yields no reader.
 */
package com.amazon.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.RemoteException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadManifestApiTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void manifestWrittenWithWriterReadsBackEachEntryAtItsOffset() throws Exception {
        File file = mTmp.newFile("manifest");
        DownloadManifestApi.ManifestWriterV1 writer = new DownloadManifestApi.ManifestWriterV1();
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            writer.init(out);
            int src = writer.addUriGenerator("https://dl.example.com/", "/fw_", ".bin");
            int dst = writer.addUriGenerator("/data/dl/", ".bin");
            writer.addUriArgs("a", src, new String[] {"remote", "12"}, dst, new String[] {"remote_12"});
            writer.addUriArgs("b", src, new String[] {"pad", "7"}, dst, new String[] {"pad_7"});
            // Once any arguments have been added, adding a generator must throw RemoteException.
            try {
                writer.addUriGenerator("late");
                fail("a generator after args must throw");
            } catch (RemoteException expected) {
            }
        }
        // The expected offsets come from searching the raw text of the written file, so they match
        // wherever the writer placed each entry.
        String text = new String(Files.readAllBytes(file.toPath()));

        DownloadManifestApi.ManifestReader reader =
                DownloadManifestApi.getReader(DownloadManifestApi.readVersion(file));
        reader.init(file, 0);
        String[] uris = new String[3];
        // Each call fills uris with the entry id, the source URI and the destination URI. Once no
        // entries remain, it returns -1.
        assertEquals(text.indexOf("a 1 "), reader.getNextUris(uris));
        assertArrayEquals(new String[] {"a", "https://dl.example.com/remote/fw_12.bin", "/data/dl/remote_12.bin"}, uris);
        long second = reader.getNextUris(uris);
        assertEquals(text.indexOf("b 1 "), second);
        assertArrayEquals(new String[] {"b", "https://dl.example.com/pad/fw_7.bin", "/data/dl/pad_7.bin"}, uris);
        assertEquals(-1, reader.getNextUris(uris));
        reader.close();

        // A reader started at an entry's offset resumes there.
        reader = DownloadManifestApi.getReader(1);
        // The offset returned by the first pass is a valid place to start a second reader.
        reader.init(file, second);
        assertEquals(second, reader.getNextUris(uris));
        assertEquals("b", uris[0]);
        reader.close();
    }

    @Test
    public void unknownVersionGivesNoReader() throws Exception {
        File file = mTmp.newFile("bad");
        // This content holds no version that readVersion accepts.
        Files.write(file.toPath(), "x\n\n".getBytes());
        assertEquals(-1, DownloadManifestApi.readVersion(file));
        assertNull(DownloadManifestApi.getReader(2));
    }
}
