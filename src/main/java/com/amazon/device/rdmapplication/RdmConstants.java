/*
 * Gathers the fixed strings and numbers the RDM application shares: intent actions and result
 * names for package install work, job ids, the file provider authority, a retry limit, and the key
 * names, shared-preference names and type codes grouped in nested classes for the two kinds of
 * object, DFU devices and MPI packages.
 */
package com.amazon.device.rdmapplication;

public final class RdmConstants {
    // Intent Filters and Actions
    public static final String MPI_RESYNC_JOB = "com.amazon.device.mpi.resync";
    public static final String INSTALLER_INTENT = "com.amazon.device.mpi.install";
    /**
     * INSTALL and UNINSTALL are plain words, unlike the namespaced intent actions above, so they
     * must be compared exactly as written.
     */
    public static final String INSTALL = "INSTALL";
    public static final String UNINSTALL = "UNINSTALL";
    public static final String PACKAGE_STATE_FLIP = "package_state_changed";
    public static final String INSTALLATION_SUCCESS = "installation_success";
    public static final String INSTALLATION_FAIL = "installation_fail";
    public static final String PARSE_FAIL = "parse_fail";
    public static final String PACKAGE_BLOCKED = "package_blocked";

    public static final String DFU_SUFFIX = "device";
    public static final String FILE_PROVIDER = "com.amazon.rdm.fileprovider";

    public static final int INVALID_DOWNLOAD_ID = -1;
    /**
     * The two job ids differ by one (1991 and 1992); a new job id must not reuse either.
     */
    public static final int JOB_ID = 1991;
    public static final int JOB_ARCUS_DELAYED_ID = 1992;

    /**
     * Arcus flags
     */
    public final class ArcusFlags {
        /**
         * Distinct powers of two, so both can be set in one int: MPI | DEVICES is 3.
         */
        public final static int MPI = 1;
        public final static int DEVICES = 2;

    }

    /**
     * Parameters used for RDM Object
     */
    public final class RdmObjectParams {
        public final static String MAX_VERSION = "maxVersion";
        public final static String MIN_VERSION = "minVersion";
        public final static String VERSION = "version";

        public final static String SILENT_UPDATE = "silentUpdate";
        public final static String DOWNLOAD_ID = "downloadId";
        public final static String INSTALLED = "isInstalled";
        public final static String URL = "url";
        public final static String RETRY = "retry";
        public final static String FILE_URI = "fileUri";

        public final static String TIME_STAMP = "timeStamp";
        public final static String TYPE = "type";

        public final static String BUILD_VERSION = "deviceBuildId";

    }

    /**
     * Types of Objects
     */
    public final class ObjectType {
        public final static int DFU_DEVICE_TYPE = 0;
        public final static int MPI_TYPE = 1;


    }

    /**
     * Names of the shared preferences used for RDM objects.
     */
    public final class RdmSharedPrefs {
        /**
         * Each object kind has its own shared-preference name, so DFU and MPI records are kept in
         * separate stores.
         */
        public final static String DEVICES = "dfu_objects";
        public final static String MPI = "mpi_objects";

    }

    /**
     * MPI Object
     */
    public final class RdmMpiObjectParams {
        public final static String PACKAGE = "packageName";
        public final static String ACTION = "action";
        public final static String PACKAGE_ENABLED = "enabled";
        public final static String AVL_FLAG = "avlFlag";

    }

    /**
     * DFU Device Object
     */
    public final class RdmDfuObjectParams {
        public final static String PID = "pid";
        public final static String VID = "vid";
        /**
         * The key string is fileName, not assetName, so stored data uses that spelling.
         */
        public final static String ASSET_NAME = "fileName";
        public final static String BINARY_URI = "binaryUri";

    }

    /**
     * Configuration keys
     */
    public final class Config {
        public static final String DEVICES = "devices";

    }
    /**
     * Upper bound of 10 retries.
     */
    public static final int MAX_RETRY_COUNT = 10;
}
