package com.amazon.device.rdmapplication.wifidfulib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.amazon.android.util.ProductNameFormat;
import com.amazon.device.rdmapplication.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Static helpers for the DFU library. The only shared mutable state is the percent formatter,
 * which toPercentString guards.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * createStorageDir creates this directory and sets its permissions.
     */
    public static final String STORAGE_DIR = "/data/securedStorageLocation/com.amazon.device.bluetoothdfu";

    /** debug level logging. */
    private static final boolean DBG = !Build.TYPE.equalsIgnoreCase("user");

    /**
     * DecimalFormat is not thread-safe, so only the synchronized toPercentString uses it.
     */
    private static final DecimalFormat percentageFormat = new DecimalFormat("00%");

    public static final String DEVICE_TYPE = "DEVICE_TYPE";
    public static final String DEVICE_621 = "621";

    /**
     * Chunk size for copyStream: 4096 bytes per read.
     */
    public static final int DEFAULT_BUFFER_SIZE = 0x1000;

    /**
     * Ensures <tt>val</tt> is within the inclusive range <tt>min</tt> to
     * <tt>max</tt>.
     * 
     * @param val
     *            The value to clamp.
     * @param min
     *            Inclusive minimum value.
     * @param max
     *            Inclusive maximum value.
     * @return One of <tt>val>, <tt>min</tt>, or <tt>max</tt> ensuring that the
     *         result is min <= n <= max.
     */
    public static int clamp(int val, int min, int max) {
        // If val is outside the range, the nearest bound is returned, e.g. clamp(120, 0, 100)
        // gives 100 and clamp(-5, 0, 100) gives 0.
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        } else {
            return val;
        }
    }

    /**
     * Closes <tt>stream</tt> performing no action if <tt>stream</tt> is
     * <tt>null</tt>.
     * 
     * @param stream
     *            Object implementing the <tt>Closeable</tt> interface.
     */
    public static void closeStream(Closeable stream) {
        // A failed close is only logged, never rethrown. A call from a finally block therefore
        // cannot replace an exception already in flight.
        if (null != stream) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream!", e);
            }
        }
    }

    /**
     * Checks if a given view is within the bounds of the screen (visible).
     * 
     * @param view
     *            the view that needs to be checked against the bounds of the
     *            screen
     * @return true if at least part of the view is on the screen or false if
     *         the view is entirely off the screen
     */
    public static boolean isViewWithinScreenBounds(View view) {
        boolean offscreen = true;
        int[] screenPos = { -1, -1 };
        view.getLocationOnScreen(screenPos);

        // get the four edge coordinates of the view
        int x0 = screenPos[0];
        int x1 = screenPos[0] + view.getWidth();
        int y0 = screenPos[1];
        int y1 = screenPos[1] + view.getHeight();

        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        wm.getDefaultDisplay().getSize(screenSize);

        // The bounds are exclusive. A view 100 px wide at x = -100 has x1 = 0 and counts as off
        // screen.
        if (x1 > 0 && x0 < screenSize.x && y1 > 0 && y0 < screenSize.y) {
            // current view is at least partly within the screen bounds
            offscreen = false;
        }

        return !offscreen;
    }

    /**
     * Convert input stream to byte array.
     * 
     * @param input
     *            the stream which needs to be converted
     * @return byte[] of the stream
     * @throws IOException
     *             In case of an I/O problem
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        // Reads until end of stream and holds the whole content in memory. The input stream is
        // left open.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copyStream(input, output);
        return output.toByteArray();
    }

    /**
     * Copy input stream to output stream. Neither stream is closed.
     * 
     * @param input
     *            the input stream to be copied to output
     * @param output
     *            the output stream to copy the input to
     * @return the number of bytes copied
     * @throws IOException
     *             In case of an I/O problem
     */
    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        // The loop stops only when read returns -1. The count is a long so totals past 2 GB do not
        // overflow.
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Creates a string from given byte array.
     * 
     * @param data
     *            a byte array to be converted to string.
     * @return hex string representation of the byte array.
     */
    public static String toString(byte[] data) {
        // A null array gives null and an empty array gives "". Example: {0x0A, (byte) 0xFF} gives
        // "0A FF"; a Byte argument is formatted unsigned, so negative bytes print as two digits.
        String hex = null;
        if (data != null) {
            hex = "";
            for (int i = 0; i < data.length; i++) {
                hex += i > 0 ? " " : "";
                hex += String.format("%02X", data[i]);
            }
        }
        return hex;
    }

    /**
     * Creates a string from given byte array.
     * 
     * @param data
     *            a byte array to be converted to string.
     * @param length
     *            the max number of bytes to print
     * @return hex string representation of the byte array.
     */
    public static String toString(byte[] data, int length) {
        String hex = null;
        if (data != null) {
            // Three chars per byte cover two hex digits plus one separator. At most min(length,
            // data.length) bytes are printed, e.g. 10 bytes with length 4 gives four groups.
            StringBuffer buff = new StringBuffer(length * 3);
            for (int i = 0; (i < data.length) && (i < length); i++) {
                buff.append(i > 0 ? " " : "").append(String.format("%02X", data[i]));
            }
            hex = buff.toString();
        }
        return hex;
    }

    /**
     * Convert the passed in 0.##% type float into the equivalent percentage as a string
     * @param value The value to convert into a percentage (0.## = ##.##%)
     * @return A string representing the percentage equivalent of the value
     */
    public static synchronized String toPercentString(float value) {
        // The pattern keeps at least two integer digits. So 0.5f gives "50%", 0.05f gives "05%"
        // and 1.5f gives "150%".
        return percentageFormat.format(value);
    }

    /**
     * This method sleeps for specified number of milliseconds on the current thread.
     * @param milliseconds number of milliseconds to sleep
     * @return true if successful, false otherwise
     */
    public static boolean sleep(int milliseconds) {
        // Returns false when interrupted, so the caller decides whether to continue.
        boolean success;
        try {
            // Make sure that we give device time to recover from disconnection
            Thread.sleep(milliseconds);
            success = true;
        } catch (InterruptedException e) {
            success = false;
            Log.wtf(TAG, "The thread was interrupted while waiting for the device to reconnect", e);
        }
        return success;
    }

    /**
     * Mask MAC address when running user build
     * @param address the MAC address to mask
     * @return masked address MAC address when running user build, unmodified address on other builds
     */
    public static String maskMACAddress(String address) {
        // Masking applies only on user builds; other builds return the address unchanged. On a
        // user build, null becomes "" and a value without six colon-separated groups is kept
        // whole. "AA:BB:CC:DD:EE:FF" becomes "xx:xx:CC:xx:xx:FF".
        if (Build.TYPE.equalsIgnoreCase("user")) {
            StringBuilder maskAddress = new StringBuilder();
            if ((address != null)) {
                String[] octets = address.split(":");
                if (octets.length == 6) {
                    maskAddress.append("xx:xx:")
                            .append(octets[2]).append(":xx:xx:")
                            .append(octets[5]);
                } else {
                    maskAddress.append(address);
                }
            }
            address = maskAddress.toString();
        }
        return address;
    }

    /**
     * Convert Hex String to Byte Array
     * @param s String
     * @return byte[]
     */
    public static byte[] hexStringToByteArray(String s) {
        // s must not be null. An odd length yields an empty array rather than an exception. "0AFF"
        // gives {0x0A, (byte) 0xFF}.
        byte[] data;
        int len = s.length();
        if (len % 2 != 0) {
            data = new byte[0];
        } else {
            data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        | Character.digit(s.charAt(i + 1), 16));
            }
        }
        return data;
    }

    /**
     * Replace {host_name} with host type name
     * 
     * @param context the application context
     * @param text display text that includes "{host_name}"
     *
     * @return the updated string
     */
    public static String withHostName(Context context, String text) {
        // Replaces every occurrence in text, which must not be null. The host name is "" when no
        // product name is available.
        String hostName = getHostTypeName(context);
        return text.replaceAll("\\{host_name\\}", hostName);
    }

    /**
     * Explicitly create /data/securedStorageLocation/com.amazon.device.bluetoothdfu location for device storage
     */
    public static void createStorageDir() {
        // Permissions below are applied on every call, including when the directory already
        // existed.
        final File vDir = new File(Utils.STORAGE_DIR);
        if (!vDir.exists()) {
            vDir.mkdirs();
            Log.i(TAG, "created " + Utils.STORAGE_DIR);
        } else {
            Log.i(TAG, "createStorageDir already exists: " + Utils.STORAGE_DIR);
        }

        // only the owner may write to the storage directory; everyone may read it
        vDir.setWritable(true, true);
        vDir.setReadable(true, false);
        // The execute bit on a directory lets every user traverse into it and reach its files.
        vDir.setExecutable(true, false);
    }

    /**
     * Return host ptmd for context
     * 
     * @param context the application context 
     * @return product name for host
     */
    public static String getHostTypeName(Context context) {
        String ptName; // host type name
        // Never returns null; a null from ProductNameFormat falls back to "".
        ptName = ProductNameFormat.format( context.getResources(), R.string.host_name, ProductNameFormat.Type.MEDIUM);
        if (ptName == null) {
            Log.w(TAG, "getHostTypeName: ProductNameFormat returns null.");
            ptName = "";
        }
        return ptName;
    }

    /**
     * Marks the given device type as present in the device type shared preference file
     *
     * @param context the application context
     * @param device the device type key to set
     */
    public static void saveToDeviceTypePref(Context context, String device) {
        // Same preference file as readBoolFromPref, both named by R.string.device_type. commit
        // writes synchronously, so a read right after sees the flag. This method only ever stores
        // true.
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.device_type), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(device, true);
        editor.commit();
    }

    /**
     * Reads a boolean from the device type shared preference file
     *
     * @param context the application context
     * @param key the key to read
     * @return the stored value, or false if not set
     */
    public static boolean readBoolFromPref(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.device_type), Context.MODE_PRIVATE);
        // A key that was never saved reads as false.
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Remote binary names that get a prefix when the matching device-type flag is set in
     * preferences.
     */
    private enum DeviceSpecificBinary {

        NAFARIO_2_621("SAMD", DEVICE_621),
        NAFARIO_621("NefarioGamePad", DEVICE_621),
        GELATO_621("OZ20A", DEVICE_621);

        private final String mName;
        private final String mPrefix;

        DeviceSpecificBinary(String name, String pref) {
            mName = name;
            mPrefix = pref;
        }

        /**
         * Matching is exact and case-sensitive. "SAMD" becomes "621_SAMD" once the "621" flag is
         * stored. Names without a match, including null, come back unchanged.
         */
        static String retUpdated(Context cxt, String device) {
            for (DeviceSpecificBinary b : DeviceSpecificBinary.values()) {
                if (b.mName.equals(device)) {
                    if (Utils.readBoolFromPref(cxt, b.mPrefix)) {
                        if (DBG) {
                            Log.d(TAG, "retUpdated found device whose binary needs to be changed " + device);
                        }
                        device = b.mPrefix + "_" + device;
                        break;
                    }
                }
            }
            return device;
        }
    }

    /**
     * Prepends a prefix of type "PID_" depending on platforms like 621
     * @param cxt the application context
     * @param oldname the remote binary name
     * @return the binary name, prefixed if the platform requires it
     */
    public static String getDeviceSpecificPrefix(Context cxt, String oldname) {
        return DeviceSpecificBinary.retUpdated(cxt, oldname);
    }
}
