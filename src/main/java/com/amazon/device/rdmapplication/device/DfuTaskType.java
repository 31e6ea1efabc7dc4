/*
 * Manages the firmware download lifecycle of one RdmDfuObject as a download task type.
 * onDownloadSuccess records the downloaded archive path and keeps the file only if the object's
 * version still matches the cached record. onDownloadFailure counts retries and re-queues the
 * object. execute pulls the named binary out of the archive into the app's files/device directory
 * and stores a FileProvider URI for it on the object, then clearZipFile deletes the archive and
 * clears its path in the stored record. All persistence goes through the shared RdmDataContractor,
 * and the device manager handles deleting and queueing.
 */
package com.amazon.device.rdmapplication.device;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.amazon.device.rdmapplication.RdmConstants;
import com.amazon.device.rdmapplication.data.RdmDataContractor;
import com.amazon.device.rdmapplication.data.RdmObject;
import com.amazon.device.rdmapplication.managers.contentmanager.device.RdmDeviceManager;
import com.amazon.device.rdmapplication.managers.downloadmanager.tasks.TaskType;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DfuTaskType implements TaskType {

    private static final boolean USER_BUILD = "user".equalsIgnoreCase(Build.TYPE);

    private static final String TAG = "RdmDfuTaskType";

    private Context mContext;
    private RdmDfuObject mRdmDfuObject;
    private RdmDataContractor mRdmDataContractor;
    private RdmDeviceManager mRdmDeviceManager;

    public DfuTaskType(Context context, RdmObject rdmObject, RdmDeviceManager deviceManager) {
        mContext = context;
        // The cast needs an RdmDfuObject; any other RdmObject subtype throws ClassCastException
        // here.
        mRdmDfuObject = (RdmDfuObject) rdmObject;
        mRdmDeviceManager = deviceManager;

        mRdmDataContractor = RdmDataContractor.getInstance(context);
    }

    @Override
    public void execute() {
        // The archive entry and the extracted file share one name, e.g. fileName "fw.bin" is read
        // from entry "fw.bin" and written to <filesDir>/device/fw.bin.
        String binary_file = mRdmDfuObject.getFileName();
        String file_path = mContext.getFilesDir().getPath() + "/device/" + binary_file;

        // try-with-resources closes the archive on every exit path, including the early returns
        // below.
        try (ZipFile zipFile = new ZipFile(mRdmDfuObject.getFileUri())) {
            ZipEntry zipEntry = zipFile.getEntry(binary_file);
            // A missing entry means the archive lacks the expected binary, so the archive is
            // discarded and no binary URI is set.
            if (zipEntry == null) {
                Log.e(TAG, "zip entry is null, error in file name: " + binary_file);
                clearZipFile();
                return;
            }

            InputStream is = zipFile.getInputStream(zipEntry);
            if (is == null) {
                Log.e(TAG, "input stream is null while extracting binary file: "
                    + binary_file);
                clearZipFile();
                return;
            }

            File file = new File(file_path);
            // An earlier binary with the same name is removed so the copy starts from an empty
            // file.
            if (file.exists()) {
                file.delete();
            }

            // If the device directory does not exist, createNewFile throws IOException, which the
            // catch below logs.
            if (!file.createNewFile()) {
                Log.d(TAG, "unable to create file: " + file.getName());
                return;
            } else {
                Log.d(TAG, "successfully created file: " + file.getName());
            }

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Copies in 1024-byte chunks and writes only the count each read returned, so a short
            // final chunk is not padded.
            byte[] buffer = new byte[1024];
            int length_read;
            while ((length_read = is.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length_read);
            }

            fileOutputStream.flush();
            fileOutputStream.close();

            // getUriForFile throws IllegalArgumentException when the path is not covered by the
            // provider's configured paths; the generic catch below logs that case.
            Uri file_uri = FileProvider.getUriForFile(mContext, "com.amazon.rdm.fileprovider", file);
            if (file_uri != null) {
                mRdmDfuObject.setBinaryUri(file_uri.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to get the binary file: " + binary_file, e);
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception encountered while fetching binary file: " +
                binary_file, e);
        }

        // Reached after a successful copy or a caught exception, so in both cases the archive is
        // deleted and its path cleared.
        clearZipFile();
    }

    /**
     * Persists the object with a null file URI so the stored record no longer points at the
     * deleted archive.
     */
    private void clearZipFile() {
        mRdmDeviceManager.clearFile(mRdmDfuObject.getFileUri());

        mRdmDfuObject.setFileUri(null);
        mRdmDataContractor.update(mRdmDfuObject);
    }

    @Override
    public boolean onDownloadSuccess(String filePath) {
        boolean res = true;

        mRdmDfuObject.setFileUri(filePath);
        if (assertVersionFromCache()) {
            mRdmDfuObject.setDownloadId(RdmConstants.INVALID_DOWNLOAD_ID);
            mRdmDataContractor.update(mRdmDfuObject);
        } else {
            res = false;
            Log.w(TAG, "found an updated version, removing stale file for " + mRdmDfuObject);
            mRdmDeviceManager.clearFile(filePath);
        }
        return res;
    }

    @Override
    public void onDownloadFailure() {
        Log.e(TAG, "download failed for " + mRdmDfuObject);

        int retry = mRdmDfuObject.getRetry() + 1;
        mRdmDfuObject.setRetry(retry);
        mRdmDfuObject.setDownloadId(RdmConstants.INVALID_DOWNLOAD_ID);

        mRdmDataContractor.update(mRdmDfuObject);
        if (retry <= RdmConstants.MAX_RETRY_COUNT) {
            mRdmDeviceManager.queueDownloadTask(mRdmDfuObject);
        }
    }

    /**
     * Finds the cached dfu_objects record by pid and vid; a missing record counts as stale, as
     * does any version difference, e.g. task version 3 against cached version 4 returns false.
     */
    private boolean assertVersionFromCache() {
        JSONObject selection_criteria = mRdmDfuObject.getNameObject().getSelectionCriteria();
        RdmObject cacheObject = mRdmDataContractor.getObject(mRdmDfuObject.getSharedPref(),
                selection_criteria);
        return cacheObject != null && mRdmDfuObject.getVersion() == cacheObject.getVersion();
    }
}
