package com.amazon.device.rdmapplication;

/**
 * This class provides the Manifest class that contains all the information from the manifest of this application.
 */
public final class Manifest {

    /**
     * A class to describe the permission strings used by the application.
     */
    public final static class permission {
        /**
         * Permission names are matched by the full string, so each value must stay
         * character-for-character identical to the declared permission.
         */
        public static final String INVOKE_DFU = "com.amazon.device.bluetoothdfu.permission.INVOKE_DFU";
        public static final String RDM_REQUEST = "com.amazon.device.rdm.permission.RDM_REQUEST";
    }
}
