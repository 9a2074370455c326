/*
 * Checks whether a Bluetooth A2DP device whose name matches a saved name fragment in Pot.devices
 * is connected, and reports the result through XReceiver.send to the service action or the
 * preference action. If the adapter is missing or off, it reports ARG_BT_DISABLED right away.
 * Otherwise the answer arrives later, in a profile-proxy listener. That listener sends either true
 * with the given text or false with ARG_BT_NOT_FOUND. It then switches itself to the IGNORE
 * sentinel and closes the proxy.
 */
package com.fenvodex.bt.listen

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.fenvodex.bt.util.DataStore
import com.fenvodex.bt.util.XReceiver
import timber.log.Timber

object DeviceRefresher {

    private const val IGNORE = "ignore:text:msg:value"
    fun refreshDeviceProfile(context: Context, toService: Boolean, text: String?) {
        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            XReceiver.send(context, getSendTo(toService), null, false, DataStore.ARG_BT_DISABLED)
            return
        }

        bluetoothAdapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {

            // Starts as the caller's text and becomes IGNORE after the first report or on
            // disconnect, so any later connect callback only closes the proxy. A caller passing
            // IGNORE itself gets no reply at all.
            private var ttsText = text

            @SuppressLint("MissingPermission")
            override fun onServiceConnected(profile: Int, bluetoothProfile: BluetoothProfile) {
                if (ttsText == IGNORE) {
                    try {
                        // Errors from closing the proxy are swallowed, since the result has
                        // already been sent or is not wanted.
                        bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile)
                    } catch (e: Exception) {
                    }
                } else {
                    val devices = bluetoothProfile.connectedDevices
                    val allowDeviceName: String? = findAllowDevice(devices)
                    if (allowDeviceName != null) {
                        Timber.d("DEBUG 11. 사용가능한 기기가 연결되어 있습니다. : %s", allowDeviceName)
                        val sendTo = getSendTo(toService)
                        XReceiver.send(context, sendTo, null, true, ttsText)
                    } else {
                        Timber.e("DEBUG 11. 연결된 블루투스 기기 중 사용가능한 기기가 없습니다.")
                        val sendTo = getSendTo(toService)
                        XReceiver.send(context, sendTo, null, false, DataStore.ARG_BT_NOT_FOUND)
                    }
                    // Set before closing so that a repeated onServiceConnected on this listener
                    // cannot send a second result.
                    ttsText = IGNORE
                    try {
                        bluetoothAdapter.closeProfileProxy(profile, bluetoothProfile)
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onServiceDisconnected(profile: Int) {
                ttsText = IGNORE
            }
        }, BluetoothProfile.A2DP)
    }

    @SuppressLint("MissingPermission")
    private fun findAllowDevice(bluetoothDevices: List<BluetoothDevice>): String? {
        // The first connected device in list order whose name contains any saved fragment,
        // ignoring case, wins. For example, saved {"buds"} and connected "My Buds Pro" returns "My
        // Buds Pro". Devices with a null name are skipped, and an empty saved set gives null.
        val list = Pot.devices ?: emptySet()
        return if (bluetoothDevices.isEmpty() || list.isEmpty()) {
            null
        } else {
            for (bluetoothDevice in bluetoothDevices) {
                val deviceName = bluetoothDevice.name
                if (deviceName != null) {
                    if (list.any { deviceName.contains(it, true) }) {
                        return deviceName
                    }
                }
            }
            null
        }
    }

    /**
     * true selects ACTION_DEVICE_CONNECTION_SERVICE, and false selects
     * ACTION_DEVICE_CONNECTION_PREF.
     */
    private fun getSendTo(toService: Boolean): String {
        return if (toService) DataStore.ACTION_DEVICE_CONNECTION_SERVICE else DataStore.ACTION_DEVICE_CONNECTION_PREF
    }

}
