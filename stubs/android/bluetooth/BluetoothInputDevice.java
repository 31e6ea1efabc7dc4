/*
 * Stand-in for the HID host profile proxy, android.bluetooth.BluetoothInputDevice, which SDK 35
 * no longer has, with the vendor's battery query. On a device getBatteryLevel asks the remote to
 * report its level, which then arrives as a BATTERY_LEVEL_UPDATE broadcast; this host has no
 * radio, so it answers the level last set for the device, and -1 for one it doesn't know.
 */
package android.bluetooth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothInputDevice implements BluetoothProfile {
    private final Map<String, Integer> mLevels = new HashMap<>();
    private final List<String> mAsked = new ArrayList<>();

    public synchronized void setBatteryLevel(String address, int level) {
        mLevels.put(address, level);
    }

    public synchronized int getBatteryLevel(BluetoothDevice device) {
        mAsked.add(device.getAddress());
        Integer level = mLevels.get(device.getAddress());
        return level == null ? -1 : level;
    }

    /** Addresses whose level was asked for, in order. */
    public synchronized List<String> getAskedAddresses() {
        return new ArrayList<>(mAsked);
    }

    @Override
    public void onServiceConnected(android.os.IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return new ArrayList<>();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return new ArrayList<>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return STATE_DISCONNECTED;
    }
}
