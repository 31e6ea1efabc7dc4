/*
 * Holds one remote controller's details as public fields, which are stored and loaded as JSON,
 * where a zero or empty value counts as unknown when a new record is merged with the cached one.
 */
package com.amazon.device.rdmapplication.managers.remoteinfomanager;

public class RemoteController {

    public int batteryLevel;
    public int firmwareVersion;
    public String macAddress;
    public String serialNumber ;
    public long logTime;

    @Override
    public String toString() {

        // A null address or serial number prints as "null" through string concatenation.
        String info = "Device[ " +
               "Address:"   + macAddress + "] " +
               "SerialNumber:"   + serialNumber  + " " +
               "FirmwareVersion:"     + firmwareVersion + " " +
               "Last log time:"     + logTime + " " +
               "Battery Level:"     + batteryLevel + " " +
               " ]";

        return info;
    }
}
