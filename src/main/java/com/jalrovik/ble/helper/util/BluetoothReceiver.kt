/*
 * Answers Bluetooth pairing-request broadcasts by setting a PIN on the requesting device,
 * optionally limited to one MAC address. The PIN and target MAC are companion-object state, shared
 * process-wide by every receiver instance, so the setters must run before pairing starts to take
 * effect.
 */
package com.jalrovik.ble.helper.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.LogUtils

class BluetoothReceiver : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val bluetoothDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        if (action == BluetoothDevice.ACTION_PAIRING_REQUEST) {
            val device = bluetoothDevice?.address ?: ""
            val targetMac = targetDeviceMac
            // Only answer pairing requests from the expected device, if one is set
            if (targetMac.isNotEmpty() && device != targetMac) {
                LogUtils.d("PAIRING_REQUEST ignored device=$device")
                return
            }
            LogUtils.d("PAIRING_REQUEST device=$device")
            // A null device yields false, so the broadcast is left for other receivers.
            val isSetPinSuccess = bluetoothDevice?.setPin(pin.toByteArray()) ?: false
            LogUtils.d("pair result isSetPinSuccess=$isSetPinSuccess")
            if (isSetPinSuccess) {
                // Pairing requests are ordered broadcasts; aborting keeps lower-priority receivers
                // from getting this one once the PIN was accepted.
                abortBroadcast()
            }
        }
    }

    companion object {
        private var pin: String = "123456"
        /**
         * Empty means requests from any device are answered; otherwise the address must equal this
         * string exactly, case included.
         */
        private var targetDeviceMac: String = ""

        @JvmStatic
        fun setCurrentPin(pin: String) {
            LogUtils.i("setCurrentPin")
            this.pin = pin
        }

        @JvmStatic
        fun setTargetDeviceMac(targetDeviceMac: String) {
            LogUtils.i("setTargetDeviceMac mac=$targetDeviceMac")
            this.targetDeviceMac = targetDeviceMac
        }
    }
}
