/*
 * Stand-in for a BLE door controller (a device: not rebuilt), on Robolectric's Bluetooth shadows.
 * It advertises its id (as its name) and SampleGattAttributes.Service_uuid to the running scans,
 * offers that service with a write and a notify characteristic on a GATT connection, records each
 * command written to it and, when notifications are on, answers it by notification.
 */
package org.apache.cordova.busll.ac;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class StubDoor {
    public final List<String> received = new ArrayList<>();
    private final String address;
    private final int rssi;
    private final BluetoothDevice device;

    public StubDoor(String id, String address, int rssi) {
        this.address = address;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(id);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** One advertisement to each running scan: new-style scans get a ScanResult, legacy ones the raw bytes. */
    public void advertise() {
        byte[] name = device.getName().getBytes();
        UUID uuid = UUID.fromString(SampleGattAttributes.Service_uuid);
        byte[] bytes = ByteBuffer.allocate(23 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 1, 6, 17, 7}).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits())
                .put((byte) (name.length + 1)).put((byte) 9).put(name).array();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every registered scan callback gets this result whatever ScanFilter or ScanSettings it
        // was started with, unlike Android, whose scanner passes on only the advertisements that
        // match; the result's timestamp is also fixed at 0 rather than a time since boot.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, 0));
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, bytes);
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SampleGattAttributes.Service_uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.Characteristic_uuid_TX),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rc = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.Characteristic_uuid_RC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        rc.addDescriptor(config);
        service.addCharacteristic(tx);
        service.addCharacteristic(rc);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rc);
        BluetoothGattCallback app = shadow.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                String command = new String(characteristic.getValue());
                received.add(command);
                app.onCharacteristicWrite(g, characteristic, status);
                if (Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    //门禁应答：设置点动时长 "\nROK"，其余命令 "\n2OK"
                    byte[] reply = (command.startsWith("RL") ? "\nROK" : "\n2OK").getBytes();
                    rc.setValue(reply);
                    main.post(() -> app.onCharacteristicChanged(g, rc, reply));
                }
            }
        });
        main.post(() -> shadow.notifyConnection(address));
    }
}
