/*
 * Decides whether a notification may be read aloud, using three gates that each return true for
 * pass. filterApps checks the posting package against the default SMS app and the user's selected
 * apps. filterWord rejects text containing a saved spam keyword. filterConfigs checks system and
 * app state. Every gate reads Pot and DataStore afresh on each call, and all of them log why they
 * passed or failed.
 */
package com.fenvodex.bt.listen

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import android.telephony.TelephonyManager
import com.fenvodex.bt.Application
import com.fenvodex.bt.NotificationUtil
import com.fenvodex.bt.json.SpamData
import com.fenvodex.bt.util.CollectionUtil
import com.fenvodex.bt.util.DataStore
import timber.log.Timber

object ReadFilter {

    /**
     * The default SMS app always passes. Any other package must map to an index in
     * DataStore.appPackages, either directly or through one of its parent packages. The display
     * name at that index must then appear in Pot.apps.
     */
    fun filterApps(pkg: CharSequence?): Boolean {
        if (pkg == null || pkg.isEmpty()) {
            return false
        }
        val appPackage = pkg.toString()
        if (isSmsApp(appPackage)) {
            Timber.e("DEBUG  A1. 이 앱은 문자 앱입니다. - %s", appPackage)
            return true
        }
        Timber.e("DEBUG A2. 이 앱은 문자 앱이 아닙니다. - %s", appPackage)
        // If the package itself is not listed, the first parent package from getAppParentPackages
        // that is listed supplies the index. For example, parents [a, b] with only b listed use
        // b's position.
        var pos = DataStore.appPackages.indexOf(appPackage)
        if (pos < 0) {
            for (packageName: String in DataStore.getAppParentPackages(appPackage)) {
                pos = DataStore.appPackages.indexOf(packageName)
                if (pos >= 0) {
                    break
                }
            }
        }
        if (pos < 0) {
            Timber.e("DEBUG A3. 이 앱은 사용 가능 목록에 포함되지 않았습니다. - %s", appPackage)
            return false
        }
        var checked: Boolean
        val apps = Pot.apps
        var title: String? = null
        try {
            // appNames is indexed in step with appPackages; a missing entry leaves title null and
            // the app is rejected.
            title = DataStore.appNames[pos]
        } catch (e: Exception) {
        }
        // A null Pot.apps or a missing title rejects the app.
        checked = (title != null && apps?.contains(title) ?: false)
        return if (checked) {
            Timber.e("DEBUG A5. 이 앱은 선택된 앱입니다.. - %s", appPackage)
            true
        } else {
            Timber.e("DEBUG A4. 이 앱은 선택되지 않았습니다. - %s", appPackage)
            false
        }
    }

    private fun isSmsApp(appPackageName: String?): Boolean {
        val context = Application.context
        // If the Telephony call throws, the secure setting is read instead. If both fail the
        // result is null, which never equals the non-empty package passed in by filterApps.
        val defaultSmsPackage = try {
            Telephony.Sms.getDefaultSmsPackage(context)
        } catch (e: Exception) {
            try {
                Settings.Secure.getString(context.contentResolver, "sms_default_application")
            } catch (e: Exception) {
                null
            }
        }

        return defaultSmsPackage == appPackageName
    }

    /**
     * A case-insensitive substring match against any saved keyword rejects the text, and null
     * keywords are skipped. For example, keyword "loan" rejects "Cheap LOANS". No spam data or an
     * empty list lets everything pass.
     */
    fun filterWord(text: String): Boolean {
        val spams: SpamData? = Pot.spams
        if (spams != null && !CollectionUtil.isEmpty(spams.spams)) {
            for (wordData in spams.spams!!) {
                val keyword = wordData.keyword
                if (keyword != null && text.contains(keyword, true)) {
                    Timber.e("DEBUG W1. 스팸 단어가 포함되어 있습니다. - 스팸 단어 : %s", keyword)
                    return false
                }
            }
        }
        Timber.d("DEBUG W2. 스팸 단어가 포함되어 있지 않습니다. -> %s", spams)
        return true
    }

    @SuppressLint("Deprecated", "HardwareIds", "MissingPermission")
    fun filterConfigs(context: Context): Boolean {
        if (!NotificationUtil.isListenAllowed(context)) {
            Timber.d("DEBUG C1. 알림 읽기가 비활성화 상태입니다.")
            return false
        }
        Timber.d("DEBUG C2. 알림 읽기가 활성화 상태입니다.")

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Both ringing and off-hook block reading, and any other non-idle value is logged as
        // unknown.
        if (telephonyManager.callState != TelephonyManager.CALL_STATE_IDLE) {
            val callState: String = when (telephonyManager.callState) {
                TelephonyManager.CALL_STATE_RINGING -> {
                    "CALL_STATE_RINGING" // 전화가 울리는 중
                }
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    "CALL_STATE_OFFHOOK" // 전화가 연결된 상태
                }
                else -> {
                    "CALL_STATE_UNKNOWN"
                }
            }
            Timber.e("DEBUG C3. 전화중에는 알림을 호출할 수 없습니다. - 전화 상태 : %s", callState)
            return false
        }
        Timber.d("DEBUG C4. 전화중이 아닙니다.")
        if (!Pot.isEnabled) {
            Timber.e("DEBUG C5. 앱 설정에서 기능이 활성화되어있지 않습니다. - 설정 상태 : %s", Pot.isEnabled)
            return false
        }
        Timber.d("DEBUG C6. 앱 설정에서 기능이 활성화되어 있습니다.")

        // With screen-off speech turned on, reading is allowed only while the screen is not
        // interactive. With it off, the screen state is ignored.
        if (Pot.isScreenOffSpeech) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // isInteractive 20 이상
            val isScreenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                powerManager.isInteractive
            } else {
                powerManager.isScreenOn
            }
            if (isScreenOn) {
                Timber.e("DEBUG C7. 화면이 꺼져있을 때만 재생할 수 있습니다. - 화면 상태 : ON")
                return false
            }
            Timber.d("DEBUG C8. 화면이 꺼져있어 알림을 재생합니다.")
        } else {
            Timber.d("DEBUG C9. 화면 꺼짐 상태를 확인하지 않습니다.")
        }

        val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            Timber.e("DEBUG C10. 블루투스가 활성화되지 않았습니다. - 블루투스 활성화 상태 : %s", bluetoothAdapter?.isEnabled)
            return false
        }
        Timber.d("DEBUG C11. 블루투스 활성화됨.")

        // Only requires the saved device list to be non-empty. Whether one of those devices is
        // connected is not checked here.
        val list = Pot.devices
        return if (list == null || list.isEmpty()) {
            Timber.e("DEBUG C12. 디바이스 목록이 없습니다. : none")
            false
        } else {
            Timber.d("DEBUG C13. 디바이스 목록이 있습니다. : %s개", list.size)
            true
        }
    }

}
