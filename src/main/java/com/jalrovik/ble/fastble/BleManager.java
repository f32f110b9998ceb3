/*
 * Keeps one Connection per MAC address in a concurrent map. Each Connection is the
 * BluetoothGattCallback handed to connectGatt and routes GATT events to whatever waits on that
 * device: a Writer per characteristic being written, a change listener per enabled characteristic,
 * pending descriptor writes and one MTU request. Events are moved onto the main thread, where the
 * timeout Runnables also run, and each operation's timeout is removed when its event arrives. A
 * connection is reported as successful only after service discovery, so notify, indicate and
 * write, which look characteristics up in the discovered services, belong after onConnectSuccess,
 * and init must come before any connect.
 */
package com.jalrovik.ble.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalrovik.ble.fastble.callback.BleGattCallback;
import com.jalrovik.ble.fastble.callback.BleIndicateCallback;
import com.jalrovik.ble.fastble.callback.BleMtuChangedCallback;
import com.jalrovik.ble.fastble.callback.BleNotifyCallback;
import com.jalrovik.ble.fastble.callback.BleStatusCallback;
import com.jalrovik.ble.fastble.callback.BleWriteCallback;
import com.jalrovik.ble.fastble.data.BleDevice;
import com.jalrovik.ble.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE central over android.bluetooth: connects devices, sets MTU and notify/indicate, and writes
 * characteristics in packets of splitWriteNum bytes, each with its callback and timeout.
 */
@SuppressLint("MissingPermission")
public class BleManager {

    private static final String TAG = "BleManager";
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); enable() writes the
     * notification or indication value into it.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    /**
     * Main-looper handler: every timeout and every posted GATT event runs on the main thread, so
     * they never race each other there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by BluetoothDevice.getAddress(); connect() and the by-device methods look entries up
     * with BleDevice.getMac(), the same value.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private Application context;
    private BluetoothManager bluetoothManager;
    private boolean log;
    /**
     * Milliseconds from connect() to a discovered service set before the attempt is abandoned.
     */
    private long connectOverTime = 10_000;
    /**
     * Milliseconds each MTU request, descriptor write or packet write may wait for its GATT event.
     */
    private long operateTimeout = 5_000;
    /**
     * Packet size for split writes; 20 bytes fits the default 23-byte ATT MTU minus its 3-byte
     * header.
     */
    private int splitWriteNum = 20;
    private BleStatusCallback statusCallback;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Required first: connect(String) reads bluetoothManager and every connectGatt call uses
     * context.
     */
    public BleManager init(Application app) {
        context = app;
        bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        return this;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        operateTimeout = time;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        // Zero or negative sizes are ignored because the split loop in write() steps by this value
        // and would never advance.
        if (num > 0) splitWriteNum = num;
        return this;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public void setBleStatusCallback(BleStatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed MAC string.
     */
    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return connect(new BleDevice(adapter.getRemoteDevice(mac)), callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // A new connect to the same MAC closes the previous connection without notifying its
        // callback; that Connection's later map removals use remove(key, this) and no longer
        // match.
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) old.close();
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        // Posted before connectGatt so the one timeout covers both link setup and service
        // discovery; onServicesDiscovered or a failure removes it.
        handler.postDelayed(connection.connectTimeout, connectOverTime);
        // autoConnect is false, so Android makes a single direct attempt over LE transport.
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        return connection.gatt;
    }

    /**
     * Marks the disconnect as requested so onDisConnected reports active = true; the entry is
     * removed only when the STATE_DISCONNECTED event arrives. An unknown MAC is ignored.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.active = true;
            connection.gatt.disconnect();
        }
    }

    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            disconnect(connection.bleDevice);
        }
    }

    /**
     * Closes all connections without waiting for their events and drops every pending main-thread
     * task, timeouts and posted events alike, so operations still waiting receive no callback.
     */
    public void released() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
        }
        connections.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        // Null for an unknown MAC; before discovery the GATT service list is empty.
        return connection == null ? null : connection.gatt.getServices();
    }

    public boolean requestConnectionPriority(BleDevice bleDevice, int priority) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.gatt.requestConnectionPriority(priority);
    }

    /**
     * One MTU request per connection at a time: a second call replaces mtuCallback, so the first
     * call's timeout fails its identity check at 233 and the reply goes to the newer callback.
     */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection == null) {
            callback.onSetMtuFailure(new BleException(BleException.ERROR_CODE_OTHER, "device not connected"));
            return;
        }
        connection.mtuCallback = callback;
        Runnable timeout = () -> {
            if (connection.mtuCallback == callback) {
                connection.mtuCallback = null;
                callback.onSetMtuFailure(new BleException(BleException.ERROR_CODE_TIMEOUT, "set mtu timeout"));
            }
        };
        connection.mtuTimeout = timeout;
        handler.postDelayed(timeout, operateTimeout);
        // A refused request clears the pending state at once and reports ERROR_CODE_GATT instead
        // of waiting for the timeout.
        if (!connection.gatt.requestMtu(mtu)) {
            connection.mtuCallback = null;
            handler.removeCallbacks(timeout);
            callback.onSetMtuFailure(new BleException(BleException.ERROR_CODE_GATT, "requestMtu failed"));
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        enable(bleDevice, uuidService, uuidNotify, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                callback::onNotifySuccess, callback::onNotifyFailure, callback::onCharacteristicChanged);
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        enable(bleDevice, uuidService, uuidIndicate, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                callback::onIndicateSuccess, callback::onIndicateFailure, callback::onCharacteristicChanged);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        write(bleDevice, uuidService, uuidWrite, data, callback, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeWithoutResponse(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        write(bleDevice, uuidService, uuidWrite, data, callback, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /** Detaches the caller's callback; packets of a split write still in flight are still sent. */
    public void removeWriteCallback(BleDevice bleDevice, String uuidWrite) {
        Connection connection = connections.get(bleDevice.getMac());
        // Lowercased the same way as the key stored at 319.
        Writer writer = connection == null ? null : connection.writers.get(uuidWrite.toLowerCase());
        if (writer != null) writer.callback = null;
    }

    private interface Failure {
        void fail(BleException exception);
    }

    private interface Changed {
        void changed(byte[] data);
    }

    /**
     * Fails immediately when the device isn't connected or the service, characteristic or CCCD is
     * missing, or setCharacteristicNotification refuses; otherwise success or failure arrives from
     * onDescriptorWrite or the timeout.
     */
    private void enable(BleDevice bleDevice, String uuidService, String uuidChr, byte[] value,
                        Runnable success, Failure failure, Changed changed) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic chr = connection == null ? null : connection.find(uuidService, uuidChr);
        BluetoothGattDescriptor descriptor = chr == null ? null : chr.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(chr, true)) {
            failure.fail(new BleException(BleException.ERROR_CODE_OTHER, "characteristic not found: " + uuidChr));
            return;
        }
        // Lowercased because GATT events look up by chr.getUuid().toString(), which is lowercase;
        // a caller's "0000FFF1-…" therefore matches an event for "0000fff1-…".
        String key = uuidChr.toLowerCase();
        // Registered before the descriptor write, so a value that arrives right after the write is
        // already delivered.
        connection.listeners.put(key, changed);
        Runnable timeout = () -> {
            // Fires failure only if onDescriptorWrite has not already taken the entry, so each
            // enable reports once.
            if (connection.descriptorResults.remove(key) != null) {
                failure.fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "descriptor write timeout"));
            }
        };
        // Slots read back by onDescriptorWrite: 0 success Runnable, 1 Failure, 2 this timeout to
        // cancel.
        connection.descriptorResults.put(key, new Object[]{success, failure, timeout});
        handler.postDelayed(timeout, operateTimeout);
        descriptor.setValue(value);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.descriptorResults.remove(key);
            handler.removeCallbacks(timeout);
            failure.fail(new BleException(BleException.ERROR_CODE_GATT, "writeDescriptor failed"));
        }
    }

    private void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data,
                       BleWriteCallback callback, int writeType) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic chr = connection == null ? null : connection.find(uuidService, uuidWrite);
        // Null or empty data is rejected before anything is queued.
        if (chr == null || data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "characteristic not found or data empty"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        // Example: 45 bytes with splitWriteNum 20 gives packets [0,20), [20,40) and [40,45) of 20,
        // 20 and 5 bytes.
        for (int i = 0; i < data.length; i += splitWriteNum) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + splitWriteNum)));
        }
        Writer writer = new Writer(connection, chr, packets, callback, writeType);
        // A new write to the same characteristic replaces any Writer still sending there; later
        // write events for that UUID go to the new Writer, and the old one's remove(key, this)
        // calls find nothing.
        connection.writers.put(uuidWrite.toLowerCase(), writer);
        writer.next();
    }

    private void log(String msg) {
        if (log) Log.d(TAG, msg);
    }

    /** Sends the packets of one write in order; each next packet goes after the last one's callback. */
    private class Writer {
        final Connection connection;
        final BluetoothGattCharacteristic chr;
        final List<byte[]> packets;
        BleWriteCallback callback;
        final int writeType;
        int index = 0;
        /**
         * A single Runnable instance, so removeCallbacks can cancel exactly the timeout next()
         * posted.
         */
        final Runnable timeout = this::timedOut;

        Writer(Connection connection, BluetoothGattCharacteristic chr, List<byte[]> packets,
               BleWriteCallback callback, int writeType) {
            this.connection = connection;
            this.chr = chr;
            this.packets = packets;
            this.callback = callback;
            this.writeType = writeType;
        }

        /**
         * The timeout is armed before writeCharacteristic so a write whose event never comes still
         * fails; a refused call fails at once.
         */
        void next() {
            chr.setWriteType(writeType);
            chr.setValue(packets.get(index));
            handler.postDelayed(timeout, operateTimeout);
            if (!connection.gatt.writeCharacteristic(chr)) {
                finish(new BleException(BleException.ERROR_CODE_GATT, "writeCharacteristic failed"));
            }
        }

        /**
         * Each successful event advances index and reports a 1-based count: three packets give
         * onWriteSuccess(1,3), (2,3), (3,3), then the Writer unregisters.
         */
        void written(int status) {
            handler.removeCallbacks(timeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(new BleException(BleException.ERROR_CODE_GATT, "write status " + status));
                return;
            }
            byte[] packet = packets.get(index++);
            if (callback != null) callback.onWriteSuccess(index, packets.size(), packet);
            if (index < packets.size()) {
                next();
            } else {
                connection.writers.remove(chr.getUuid().toString().toLowerCase(), this);
            }
        }

        void timedOut() {
            finish(new BleException(BleException.ERROR_CODE_TIMEOUT, "write timeout"));
        }

        /**
         * Reports the failure only if this Writer was still registered, so a Writer fails at most
         * once and stays silent after being replaced, finished or detached by removeWriteCallback.
         */
        void finish(BleException exception) {
            handler.removeCallbacks(timeout);
            if (connection.writers.remove(chr.getUuid().toString().toLowerCase(), this) && callback != null) {
                callback.onWriteFailure(exception);
            }
        }
    }

    /** One device's GATT connection and the operations waiting on it. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        /**
         * Each keyed by lowercased characteristic UUID, matching how the GATT events look them up.
         */
        final Map<String, Writer> writers = new ConcurrentHashMap<>();
        final Map<String, Changed> listeners = new ConcurrentHashMap<>();
        /**
         * Characteristic UUID to the {success, failure, timeout} triple stored by enable().
         */
        final Map<String, Object[]> descriptorResults = new HashMap<>();
        volatile BluetoothGatt gatt;
        BleMtuChangedCallback mtuCallback;
        Runnable mtuTimeout;
        /**
         * Set only after successful discovery; decides whether a later drop is onDisConnected or
         * onConnectFail.
         */
        boolean connected;
        /**
         * Set by disconnect() and passed to onDisConnected as isActiveDisConnected.
         */
        boolean active;
        final Runnable connectTimeout = this::connectTimedOut;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        /**
         * UUID.fromString throws IllegalArgumentException for a malformed UUID string; a missing
         * service or characteristic yields null.
         */
        BluetoothGattCharacteristic find(String uuidService, String uuidChr) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidChr));
        }

        /**
         * Closes silently: no callback is told, and the entry is left for the caller to remove.
         */
        void close() {
            handler.removeCallbacks(connectTimeout);
            gatt.disconnect();
            gatt.close();
        }

        /**
         * Runs inline when already on the main thread, otherwise queues it, so event handling
         * shares the thread with the timeouts.
         */
        private void post(Runnable runnable) {
            if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
            else handler.post(runnable);
        }

        /**
         * Does nothing once connected; also used when discovery fails. remove(key, this) leaves a
         * newer connection for the same MAC in place.
         */
        private void connectTimedOut() {
            if (connected) return;
            connections.remove(bleDevice.getMac(), this);
            gatt.disconnect();
            gatt.close();
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The first event can come before connectGatt has returned the handle to connect().
            if (gatt == null) gatt = g;
            post(() -> {
                log("connection state " + newState + " status " + status + " " + bleDevice.getMac());
                // Success on connect only starts discovery; onConnectSuccess waits for
                // onServicesDiscovered.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    handler.removeCallbacks(connectTimeout);
                    connections.remove(bleDevice.getMac(), this);
                    gatt.close();
                    if (connected) {
                        connected = false;
                        callback.onDisConnected(active, bleDevice, gatt, status);
                        if (statusCallback != null) statusCallback.onStatusChanged(bleDevice, false);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_GATT, "connect failed, status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                // Drops repeated discovery events and events for a connection already replaced or
                // released.
                if (connected || !connections.containsValue(this)) return;
                handler.removeCallbacks(connectTimeout);
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed discovery takes the timeout path: disconnect, close and
                    // onConnectFail with ERROR_CODE_TIMEOUT.
                    connectTimedOut();
                    return;
                }
                connected = true;
                callback.onConnectSuccess(bleDevice, gatt, status);
                if (statusCallback != null) statusCallback.onStatusChanged(bleDevice, true);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(() -> {
                // The callback is taken and cleared before use, so it runs once; MTU changes
                // nobody asked for (cb null) are dropped.
                BleMtuChangedCallback cb = mtuCallback;
                mtuCallback = null;
                handler.removeCallbacks(mtuTimeout);
                if (cb == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) cb.onMtuChanged(mtu);
                else cb.onSetMtuFailure(new BleException(BleException.ERROR_CODE_GATT, "mtu status " + status));
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                // Removing the entry makes this event and the timeout at 292 mutually exclusive.
                Object[] result = descriptorResults.remove(descriptor.getCharacteristic().getUuid().toString().toLowerCase());
                if (result == null) return;
                handler.removeCallbacks((Runnable) result[2]);
                if (status == BluetoothGatt.GATT_SUCCESS) ((Runnable) result[0]).run();
                else ((Failure) result[1]).fail(new BleException(BleException.ERROR_CODE_GATT, "descriptor status " + status));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            post(() -> {
                // Write events for a characteristic with no registered Writer are dropped.
                Writer writer = writers.get(chr.getUuid().toString().toLowerCase());
                if (writer != null) writer.written(status);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr) {
            // Read before posting so the runnable keeps this event's bytes even if a later
            // notification overwrites the characteristic's value first.
            byte[] value = chr.getValue();
            post(() -> {
                Changed changed = listeners.get(chr.getUuid().toString().toLowerCase());
                if (changed != null) changed.changed(value);
            });
        }
    }
}
