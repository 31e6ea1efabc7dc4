package com.amazon.device.rdmapplication.wifidfulib.dfu;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.rdmapplication.wifidfulib.Utils;
import com.amazon.device.rdmapplication.wifidfulib.dfu.exception.DfuException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * Container class for a firmware image.
 * getFromFileSystem, getFromFileUri, and getFirmwareImageFromAssets each load a firmware image into memory.
 */
public class FirmwareImage {
    // Size of the buffer used when reading images from assets or URIs
    private static final int MAXIMUM_IMAGE_SIZE = 2000000;

    /**
     * Captures the digits that end right before the trailing "bin", e.g. "Gadget_00000042.bin"
     * gives "00000042". With a name like "Gadget_1_7.bin" only the last group matches, giving "7".
     */
    private static final String REGEXP_EXTRACT_VERSION_FROM_ASSETS = "_(\\d+).bin$";

    /**
     * Greedy match from the first underscore, so "Gadget_1_7.bin" gives "1_7", while the numeric
     * pattern above gives only "7".
     */
    private static final String REGEXP_EXTRACT_VERSION_STRING_FROM_ASSETS = "_(.*).bin$";

    private static final String TAG = FirmwareImage.class.getSimpleName();

    /**
     * Asset name prefixes. An asset belongs to a prefix when its name is exactly the prefix or
     * starts with the prefix followed by an underscore.
     */
    public static final String PREFIX_NEFARIO = "NefarioGamePad";

    public static final String PREFIX_NEFARIO_2 = "SAMD";

    public static final String PREFIX_SCONE = "Scone";

    public static final String PREFIX_SNOW = "Snow";

    public static final String PREFIX_THUNDER1 = "Thunder1";

    public static final String PREFIX_HURLEY1 = "Hurley1";

    public static final String PREFIX_ASPEN = "Aspen";

    public static final String PREFIX_GADGET = "Gadget";

    public static final String PREFIX_0x0413 = "0x0413";

    public static final String PREFIX_0x0411 = "0x0411";

    public static final String PREFIX_0x0421 = "0x0421";

    public static final String PREFIX_0x0420 = "0x0420";

    public static final String PREFIX_0x041E = "0x041E";

    public static final String PREFIX_0x0425 = "0x0425";

    public static final String PREFIX_0x041C = "0x041C";

    public static final String PREFIX_HURLEY2 = "Hurley2";

    public static final String PREFIX_GELATO = "OZ20A";

    public static final String PREFIX_SALT = "Salt";

    public static final String PREFIX_INIGO1 = "Inigo1";

    private byte[] mBuffer;

    private int mLength;

    private String mUri;


    /**
     * Construct a new FirmwareImage.  URI is the name the image was loaded from (a file path,
     * an asset name or a content URI).
     *
     * @param uri
     * @param buffer
     * @param length
     */
    protected FirmwareImage(String uri, byte[] buffer, int length) {
        // The array is stored as given, not copied. Only the first length bytes count, and the
        // array may be longer.
        this.mUri = uri;
        this.mBuffer = buffer;
        this.mLength = length;
    }


    /**
     * Get the name of the image.
     *
     * @return
     */
    public String getName() {
        return mUri;
    }


    /**
     * Get the length of the image
     *
     * @return length of the file in bytes
     */
    public int getLength() {
        return mLength;
    }


    /**
     * Access the raw data.  The array may contain more bytes
     * than are part of the image.  Only the length of bytes long
     * from the start of the array are in fact part of the image.
     *
     * @return raw buffer backing this FirmwareImage
     */
    public byte[] getBuffer() {
        // This is the internal array. Writing to it changes what getCrc and verifyImageSignature
        // see.
        return mBuffer;
    }


    /**
     * Utility function.  Returns CRC32 of the enclosed byte matrix
     *
     * @return crc of the image
     */
    public int getCrc() {
        CRC32 crc = new CRC32();
        // Only the first mLength bytes are checked, because loaded buffers are padded up to
        // MAXIMUM_IMAGE_SIZE.
        crc.update(mBuffer, 0, mLength);
        // The unsigned 32-bit CRC is narrowed to int, so values above 0x7FFFFFFF come out
        // negative, e.g. 0xFFFFFFFF returns -1.
        return (int) crc.getValue();
    }


    /**
     * Get the version encoded into the image file.
     *
     * @return the version of the image file.
     */
    public int getVersion() throws DfuException {
        // Parsed from the load name, so this throws for any path or URI that does not end in
        // "_<digits>.bin".
        return getVersionInt(mUri);
    }


    /**
     * Get the version encoded into the name of the matching asset file.
     *
     * @return 0 if no asset matches the prefix, otherwise the version of the image file
     */
    public static int getVersionFromAssets(Context context, String prefix) throws DfuException {
        // Extract list of files in the Activity's asset directory
        Log.i(TAG, "checking prefix" + prefix);
        AssetManager assetManager = context.getAssets();
        try {
            String[] assetFiles = assetManager.list("");
            for (String assetFile : assetFiles) { // Check if the file has the expected prefix
                // The underscore stops "Hurley1" from matching "Hurley12_...". The first match in
                // list order wins. An exact-name match has no "_<digits>.bin" part, so
                // getVersionInt throws for it.
                if (assetFile.startsWith(prefix + "_") || assetFile.contentEquals(prefix)) {
                    // Extract the firmware version
                    Log.i(TAG, "returning prefix" + prefix);
                    return getVersionInt(assetFile);
                }
            }
        } catch (IOException e) {
            throw new DfuException("Failed to load asset file: " + prefix);
        }

        // No top-level asset matched the prefix.
        return 0;
    }


    /**
     * Load an array with the contents of the given image in the Activity's asset directory
     *
     * @param prefix Firmware file prefix (e.g Gadget)
     * @return
     */
    public static FirmwareImage getFirmwareImageFromAssets(Context context, String prefix) throws DfuException {
        // Extract list of files in the Activity's asset directory
        AssetManager assetManager = context.getAssets();
        InputStream inputReader = null;

        // Prefix used to find correct firmware
        String updatedPrefix = Utils.getDeviceSpecificPrefix(context, prefix);
        // The search below uses the device-specific prefix, not the one passed in.
        Log.i(TAG, "getting firmware image asset" + updatedPrefix);
        try {
            String[] assetFiles = assetManager.list("");
            for (String assetFile : assetFiles) { // Check if the file has the expected prefix
                if (assetFile.startsWith(updatedPrefix + "_") || assetFile.contentEquals(updatedPrefix)) { // Extract the firmware image for the identified device
                    Log.i(TAG, "returning firmware image asset" + updatedPrefix);
                    // Fixed capacity. An asset larger than 2,000,000 bytes makes put throw
                    // BufferOverflowException, which is reported like a read error.
                    ByteBuffer bb = ByteBuffer.allocate(MAXIMUM_IMAGE_SIZE);
                    inputReader = assetManager.open(assetFile, AssetManager.ACCESS_BUFFER);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputReader.read(buf)) != -1) {
                        bb.put(buf, 0, len);
                    }
                    inputReader.close();
                    // position() is the number of bytes read; the array keeps its full
                    // 2,000,000-byte capacity.
                    return new FirmwareImage(assetFile, bb.array(), bb.position());
                }
            }
        } catch (IOException | BufferOverflowException e) {
            throw new DfuException("Failed to load image file: " + updatedPrefix);
        } finally {
            Utils.closeStream(inputReader);
        }

        // Callers must handle null when no asset matches.
        return null;
    }


    /**
     * Load a file into memory given a path
     *
     * @param path
     * @return FirmwareImage with the contents of the given filename
     */
    public static FirmwareImage getFromFileSystem(String path) throws DfuException {
        FileInputStream in = null;
        try {
            // tries to simply load the file and catches any potential IO or file
            // not found failures:
            //
            File file = new File(path);
            in = new FileInputStream(path);
            final int length = (int) file.length();
            byte[] buffer = new byte[length];
            // The image length is whatever this single read returns, not the file size.
            int ret = in.read(buffer);
            return new FirmwareImage(path, buffer, ret);
        } catch (FileNotFoundException e) {
            throw new DfuException("File not found " + path);
        } catch (IOException e) {
            throw new DfuException("Failed reading the file " + path + ": " + e.getMessage());
        } finally {
            // Runs on success and on both failure paths. A close error is only logged, so it never
            // replaces the result or the thrown exception.
            safeClose(in);
        }
    }


    /**
     * Load a file into memory given a URI
     *
     * @param context
     * @param uri
     * @return FirmwareImage with the contents of the given filename
     */
    public static FirmwareImage getFromFileUri(Context context, String uri) throws DfuException {
        ByteBuffer bb = ByteBuffer.allocate(MAXIMUM_IMAGE_SIZE);
        InputStream inputStream = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(Uri.parse(uri));
            // A content provider may return null instead of throwing, so this case is turned into
            // a DfuException here.
            if (inputStream == null) {
                throw new DfuException("InputStream is null for uri : " + uri);
            }
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                bb.put(buf, 0, len);
            }

            inputStream.close();
        } catch (FileNotFoundException e) {
            throw new DfuException("File not found: " + uri);
        } catch (IOException | BufferOverflowException e) {
            throw new DfuException("Failed reading the file " + uri + ": " + e.getMessage());
        } finally {
            Utils.closeStream(inputStream);
        }

        // Length is the byte count read, not the buffer capacity.
        return new FirmwareImage(uri, bb.array(), bb.position());
    }


    // ---------------------------------------------------------------------------
    // PRIVATE METHODS
    // ---------------------------------------------------------------------------
    private static void safeClose(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed safeClose with error: " + e.getMessage());
            }
        }
    }


    /**
     * Returns the decimal number in the "_<digits>.bin" suffix. Leading zeros are dropped, e.g.
     * "_00000042.bin" gives 42.
     */
    public static int getVersionInt(String path) throws DfuException {
        // Search for the _00000000.bin in the filename and parse the version.

        Pattern patter = Pattern.compile(REGEXP_EXTRACT_VERSION_FROM_ASSETS);
        Matcher matcher = patter.matcher(path);

        if (!matcher.find()) {
            throw new DfuException("Failed to retrieve version number from path " + path + " using regexp " +
                    REGEXP_EXTRACT_VERSION_FROM_ASSETS + ")");
        }

        String strVersion = matcher.group(1);
        // Digits beyond int range, e.g. "_9999999999.bin", throw NumberFormatException rather than
        // DfuException.
        return Integer.parseInt(strVersion);
    }


    /**
     * Returns the suffix text unparsed, so non-numeric versions are allowed.
     */
    public static String getVersionString(String path) throws DfuException {
        // Search for the _.*.bin (everything between _ and .bin) in the filename and get the version.

        Pattern patter = Pattern.compile(REGEXP_EXTRACT_VERSION_STRING_FROM_ASSETS);
        Matcher matcher = patter.matcher(path);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new DfuException("Failed to retrieve version string from path " + path + " using regexp " +
                    REGEXP_EXTRACT_VERSION_STRING_FROM_ASSETS + ")");
        }
    }


    public void verifyImageSignature(byte[] signatureBytes) throws DfuException {
        // Compared against mLength, not the array size, because padding bytes past the image must
        // not count as signature bytes.
        if ((mBuffer == null) || (mLength < signatureBytes.length)) {
            throw new DfuException(String.format("Image file is too short %s", getName()));
        }
        // Copies the first signatureBytes.length bytes of the image for a byte-by-byte comparison.
        byte[] fileSignature = Arrays.copyOf(mBuffer, signatureBytes.length);

        if (!Arrays.equals(fileSignature, signatureBytes)) {
            throw new DfuException(
                    String.format("Wrong signature. File %s starts with %s but is expected to start with %s", getName(),
                            Utils.toString(fileSignature), Utils.toString(signatureBytes)));
        }
    }
}
