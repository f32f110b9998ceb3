/*
 * Pairs a Bluetooth device by calling createBond on an IO coroutine while the calling coroutine
 * suspends on a one-slot channel that the broadcast receiver fills with bond-state changes.
 * startBond makes progress only while bondStateChangeReceiver is registered for bond-state
 * broadcasts. The channel is shared by every caller and every device.
 */
package com.jalrovik.ble.helper.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.LogUtils
import com.jalrovik.ble.fastble.data.BleDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

@SuppressLint("MissingPermission")
object BondHelper {
    /**
     * Capacity 1: trySend fails and the state is dropped if a value is still waiting unreceived.
     */
    val bondChannel: Channel<Int> by lazy { Channel<Int>(1) }

    suspend fun startBond(bleDevice: BleDevice): Boolean {
        return startBond(bleDevice.device)
    }

    suspend fun startBond(bluetoothDevice: BluetoothDevice) =
        coroutineScope {
            // An already bonded device returns true without calling createBond or reading the
            // channel.
            if (bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED) return@coroutineScope true
            // A state left from a change that no caller waited for is dropped.
            bondChannel.tryReceive()
            // coroutineScope does not return until this child finishes; the 300 ms delay runs
            // before createBond while this coroutine goes on to the receive loop.
            async(Dispatchers.IO) {
                delay(300)
                LogUtils.i("---start bond---")
                // When pairing cannot start, no broadcast comes, so the failure is passed on here.
                if (!bluetoothDevice.createBond()) bondChannel.trySend(BluetoothDevice.BOND_NONE)
            }
            var bondState = BluetoothDevice.BOND_BONDING
            // 等待广播回传的绑定状态，直到绑定完成或失败
            while (bondState == BluetoothDevice.BOND_BONDING) {
                bondState = bondChannel.receive()
                LogUtils.d("bondState:" + bondState)

            }
            val bonded = bondState == BluetoothDevice.BOND_BONDED
            LogUtils.i("---bond---" + (if (bonded) "success" else "fail"))

            return@coroutineScope bonded

        }

    val bondStateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                val newState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                LogUtils.d(" bond newstate---" + newState + "}")
                // trySend never suspends, so onReceive returns at once even when the channel is
                // full.
                bondChannel.trySend(newState)
            }
        }
    }
}
