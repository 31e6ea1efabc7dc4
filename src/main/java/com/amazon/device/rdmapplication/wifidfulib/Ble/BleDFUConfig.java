package com.amazon.device.rdmapplication.wifidfulib.Ble;

import java.util.UUID;

/**
 * The 0000xxxx-0000-1000-8000-00805f9b34fb UUIDs are 16-bit Bluetooth SIG identifiers on the
 * standard base UUID. OTA_UPDATE_REQUEST/VERIFY/COMMIT and the AMAZON_LOG_* requests share the
 * values 0x80 to 0x82, so a code is meaningful only together with the characteristic it is sent
 * on.
 */
public final class BleDFUConfig  {

    /**
     * UUID of the Device Information Service that provides software revision, bootloader revision and serial number.
     * This service is native in the BLE stack.
     */
    public static final UUID DEV_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the Firmware version characteristic in the Device information service. This is native in the BLE stack.
     */
    public static final UUID DEV_INFO_FIRMWARE_CHAR_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the Software Version characteristic in the Device information service. This is native in the BLE stack.
     */
    public static final UUID DEV_INFO_SOFTWARE_CHAR_UUID = UUID.fromString("00002A28-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the Device Serial Number characteristic in the Device information service.
     */
    public static final UUID DEVICE_INFO_DSN_CHAR_UUID = UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the PNP Identifier for the Device Information Service.
     */
    public static final UUID DEVICE_INFO_PNP_CHAR_UUID = UUID.fromString("00002A50-0000-1000-8000-00805f9b34fb");
    
    /**
     * UUID of the Battery Service that provides battery level. This service is native in the BLE stack.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the Battery Level characteristic in BATTERY_SERVICE. This is native in the BLE stack.
     */
    public static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    /**
     * Descriptor ID for the characteristic notification on BLE.
     */
    public static final UUID OTA_NOTIFICATION_DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * UUID of the custom OTA update service that provides the Identify Image, image block and authenticity block.
     */
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("CFBFA000-762C-4912-A043-20E3ECDE0A2D");
    /**
     * Indicates that an OTA update is proceeding.
     */
    public static final int OTA_UPDATE_PROCEEDING = 0x01;
    /**
     * Indicates that an OTA update encountered a failure.
     */
    public static final int OTA_UPDATE_FAILURE = 0x02;
    /**
     * Indicates that an OTA update request is deferred.
     */
    public static final int OTA_UPDATE_DEFERRED = 0x03;
    /**
     * Indicates that an OTA update is not currently required.
     */
    public static final int OTA_UPDATE_NOT_REQUIRED = 0x04;

    /**
     * Indicates that an OTA update is ready to proceed.
     */
    public static final int OTA_UPDATE_READY = 0x05;

    /**
     * Indicates that an OTA update is in an undefined state.
     */
    public static final int OTA_UPDATE_UNDEFINED = 0x00;

    /**
     * Identifies the command used to request that an OTA update occurs.
     */
    public static final int OTA_UPDATE_REQUEST = 0x80;

    /**
     * Identifies the command used to request that an OTA update image is verified with the given auth block.
     */
    public static final int OTA_UPDATE_VERIFY = 0x81;

    /**
     * Identifies the command used to request that an OTA update image is committed.
     */
    public static final int OTA_UPDATE_COMMIT = 0x82;

    /**
     * Request remote metrics from firmware.
     */
    public static final int AMAZON_LOG_REMOTE_METRICS_REQUEST = 0x80;

    /**
     * Request to send packet loss statistics.
     */
    public static final int AMAZON_LOG_PACKET_STATS_REQUEST = 0x81;

    /**
     * Request to send diagnostic logs.
     */
    public static final int AMAZON_LOG_LOG_REQUEST = 0x82;

    /**
     * UUID of the OTA update characteristic that updates the OTA state of the device.
     */

    public static final UUID OTA_IMAGE_IDENTIFY_CHAR_UUID = UUID.fromString("CFBFA001-762C-4912-A043-20E3ECDE0A2D");

    /**
     * The UUID for the image blocks characteristic.
     */
    public static final UUID OTA_IMAGE_BLOCK_CHAR_UUID = UUID.fromString("CFBFA002-762C-4912-A043-20E3ECDE0A2D");

    /**
     * The UUID for the authenticity block characteristic.
     */
    public static final UUID OTA_AUTH_BLOCK_CHAR_UUID = UUID.fromString("CFBFA003-762C-4912-A043-20E3ECDE0A2D");

    /**
     * The offset of the command for the image identifier of an OTA update (first field in
     * {@link #OTA_IMAGE_IDENTIFY_CHAR_UUID})
     */
    public static final int OTA_IMAGE_IDENTIFY_CMD_OFFSET = 0;

    /**
     * The size of the ID for the image identifier of an OTA update: 1 byte
     */
    public static final int OTA_IMAGE_IDENTIFY_CMD_SIZE = 1;

    /**
     * The size of the image header (second field in {@link #OTA_IMAGE_IDENTIFY_CHAR_UUID}: 64 bytes
     */
    public static final int IMAGE_HEADER_SIZE = 64;

    /**
     * The size of the image auth block (third field in {@link #OTA_IMAGE_IDENTIFY_CHAR_UUID}: 64 bytes
     */
    public static final int IMAGE_AUTH_SIZE = 64;

    /**
     * The size of the block number that describes the index of the block of data for OTA updates and the optional
     * header
     */
    public static final int OTA_DATA_BLOCK_NUMBER_SIZE = 2;
    /**
     * The default firmware version to use the large buffer (232 byte packets instead of 128 byte packets). When
     * firmware is updated to this version, the size goes from 128 bytes to 232 bytes.
     */
    public static final int LARGE_BUFFER_VERSION = 42;

    /**
     * The size of the data in each block of data with the large buffer: 232 bytes. OTA_DATA_BLOCK_DATA_SIZE is the
     * default size: 128 bytes
     */
    public static final int OTA_DATA_BLOCK_DATA_SIZE_LARGE = 232;
    /**
     * Not final: this is one process-wide value, so a change to it applies to every later transfer
     * in the process. With a 2-byte block number there are at most 65536 blocks: 8,388,608 bytes
     * at 128 per block, 15,204,352 bytes at 232.
     */
    public static int OTA_DATA_BLOCK_DATA_SIZE = 128;

    /****************
     * Device Log
     ****************/
    public static final UUID DEVICE_LOGGING_SERVICE_UUID = UUID.fromString("5de20000-5e8d-11e6-8b77-86f30ca893d3");
    /**
     * TX and RX characteristics of the device logging service above.
     */
    public static final UUID DEVICE_LOGGING_TX_UUID = UUID.fromString("5de24a17-5e8d-11e6-8b77-86f30ca893d3");
    public static final UUID DEVICE_LOGGING_RX_UUID = UUID.fromString("5de24a18-5e8d-11e6-8b77-86f30ca893d3");

}
