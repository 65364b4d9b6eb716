/*
 * Derives an 8-character device code by hashing the manufacturer, model, serial and IMEI with a
 * seeded Encoder, and accepts an activation code only if it equals the first 8 characters of a
 * second seeded hash of that device code. Because the device code is rebuilt on every check, a
 * stored code stops validating when any of those identifiers changes.
 */
package com.quatabex.webserver.common

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.quatabex.webserver.MainActivity
import com.quatabex.webserver.database.DBConnector

object Activator {

    fun getDeviceCode(): String {
        val serialNo = getSerialNumber()
        if (serialNo.isEmpty()) return ""

        val encoder = Encoder("DEVICE_SEED_PLACEHOLDER")
        // encode returns null when hashing fails, so !! turns that into an exception; substring
        // keeps 8 of the 16 characters encode returns.
        val deviceCode = encoder.encode(serialNo)!!
        return deviceCode.substring(0, 8)
    }

    fun activate(code: String): Boolean {
        if (validate(code)) {
            // The update has no WHERE clause, so every Config row receives the code.
            val sql = "update Config set ActivationCode=?"
            DBConnector.execute(sql, code)
            return true
        }
        return false
    }

    fun validate(): Boolean {
        val sql = "select * from Config order by ID limit 1"
        // No row gives false; a null ActivationCode becomes the text "null", whose 4 characters
        // cannot equal the 8-character prefix.
        return DBConnector.queryOne(sql)?.let {
            val code = it["ActivationCode"].toString()
            validate(code)
        } ?: false
    }

    fun validate(deviceCode: String, activationCode: String): Boolean {
        try {
            // Each check blocks the calling thread for about 80 ms; an interruption is swallowed
            // and the check continues.
            Thread.sleep(80)
        } catch (ignore: Exception) {
        }

        val encoder = Encoder("ACTIVATION_SEED_PLACEHOLDER")
        val result = encoder.encode(deviceCode)!!
        return result.substring(0, 8) == activationCode
    }

    private fun validate(code: String): Boolean {
        val deviceCode = getDeviceCode()
        return validate(deviceCode, code)
    }

    private fun getSerialNumber(): String {
        // A failed serial or IMEI lookup leaves an empty slot between the dashes instead of
        // failing the whole string.
        return "${Build.MANUFACTURER}-${Build.MODEL}-${getSerial()}-${getImei()}"
    }

    private fun getSerial(): String {
        try {
            return Build.SERIAL
        } catch (ignore: Exception) {
        }

        return ""
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getImei(): String {
        return try {
            // With no MainActivity instance, casting the null service throws and the catch returns
            // an empty string, as it does for a missing permission.
            val service = MainActivity.instance?.getSystemService(Context.TELEPHONY_SERVICE)
            val telephonyManager = service as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                telephonyManager.imei
            } else {
                telephonyManager.deviceId
            }
        } catch (ignore: Exception) {
            ""
        }
    }
}
