/*
 * Owns at most one GATT connection, in mBluetoothGatt, and reports its progress only as broadcasts
 * to this app. Calls must come in order: initialize, then connect. The connect callback starts
 * service discovery, and discovery turns on notifications on the RC characteristic. The "services
 * discovered" broadcast, meaning commands may be sent, follows the descriptor write, or follows
 * discovery at once if notifications could not be enabled. sendMessage writes a command to TX, and
 * each notified reply comes back as ACTION_DATA_AVAILABLE with its text in EXTRA_DATA.
 */
package org.apache.cordova.busll.ac.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.apache.cordova.busll.ac.SampleGattAttributes;

/**
 * 管理与门禁控制器的 GATT 连接，以广播向 AccessControl 报告连接状态与门禁应答
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BUSLLBLE." + BluetoothLeService.class.getSimpleName();

    /**
     * broadcastUpdate restricts all of these actions to this app's package.
     */
    public static final String ACTION_GATT_CONNECTED = "org.apache.cordova.busll.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "org.apache.cordova.busll.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "org.apache.cordova.busll.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "org.apache.cordova.busll.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "org.apache.cordova.busll.EXTRA_DATA";

    /**
     * onBind returns this binder, so a client in the same process can call getService and use the
     * methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null before connect and after close; every method that uses it checks for null first,
     * directly or through getCharacteristic.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                // The return value only says whether discovery started, and it is just logged; the
                // outcome arrives later in onServicesDiscovered.
                Log.d(TAG, "Connected, discover services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            //门禁以通知应答：先打开通知，描述符写完后再报告可以发送命令
            if (status == BluetoothGatt.GATT_SUCCESS && !enable_RC_ble(true)) {
                // enable_RC_ble returns false when there is no RC characteristic or descriptor, or
                // when the write is refused, and then no onDescriptorWrite will follow, so the
                // ready broadcast is sent here instead; if discovery itself failed, nothing is
                // broadcast.
                broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor's status is ignored. This is the usual path once enable_RC_ble's
            // write has started.
            broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The reply bytes are decoded with the platform default charset, so the bytes of "ROK"
            // reach receivers as that text.
            broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, new String(characteristic.getValue())));
        }
    };

    private void broadcastUpdate(Intent intent) {
        // setPackage keeps every broadcast inside this app, so only its own receivers see the
        // connection state and the replies.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once all clients have unbound, so the connection is released when
        // the last client leaves.
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        // The default adapter is null on a device without Bluetooth; false then tells the caller
        // that connect will always refuse.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Any previous connection is closed first, so its handle and callbacks are dropped before
        // the new one replaces mBluetoothGatt.
        close();
        // With autoConnect false this is a direct connection attempt. true here only means it was
        // started; the result comes through onConnectionStateChange.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // The handle is kept, so the callback can still report STATE_DISCONNECTED; close is
            // needed afterwards to release it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // This is null when not connected, and get_connected_status loops over its list without a
        // null check, so callers must test the result first.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * @return 0：无门禁服务；1：只有服务；2、3：服务及找到的写入/应答特征数
     */
    public int get_connected_status(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService service : gattServices) {
            if (service.getUuid().toString().equals(SampleGattAttributes.Service_uuid)) {
                // Only the first matching service counts. For example, a service with TX but no RC
                // gives 1 + 1 + 0 = 2, and one with both gives 3. The match compares lower-case
                // strings, which is the form UUID.toString produces.
                return 1 + (service.getCharacteristic(UUID.fromString(SampleGattAttributes.Characteristic_uuid_TX)) != null ? 1 : 0)
                        + (service.getCharacteristic(UUID.fromString(SampleGattAttributes.Characteristic_uuid_RC)) != null ? 1 : 0);
            }
        }
        return 0;
    }

    /**
     * Both steps are needed: setCharacteristicNotification only enables local delivery, and
     * writing the config descriptor asks the door to send. true means the descriptor write
     * started, and its completion comes in onDescriptorWrite. false covers no connection, a
     * missing service, characteristic or descriptor, or a refused call.
     */
    public boolean enable_RC_ble(boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(SampleGattAttributes.Characteristic_uuid_RC);
        if (characteristic == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * The text is sent as default-charset bytes; msg must not be null. false means no connection
     * or no TX characteristic, and any reply arrives later as ACTION_DATA_AVAILABLE.
     */
    public boolean sendMessage(String msg) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(SampleGattAttributes.Characteristic_uuid_TX);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(msg.getBytes());
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Looks up the door service, then the characteristic, and gives null if either is missing or
     * if there is no connection.
     */
    private BluetoothGattCharacteristic getCharacteristic(String uuid) {
        BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(SampleGattAttributes.Service_uuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    }
}
