// Part of the stand-in for the DOTR Bluetooth reader (a device): a Robolectric shadow that hands
// every RFCOMM socket, the secure and the insecure kind, to the simulated reader at that address.
package dotr.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowDotrBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        return SimulatedDotrReader.open(device.getAddress());
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        return SimulatedDotrReader.open(device.getAddress());
    }
}
