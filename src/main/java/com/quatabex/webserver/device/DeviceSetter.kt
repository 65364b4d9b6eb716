/*
 * Builds the single package that carries a device's changed parameters, and later writes the new
 * values to the device table. The constructor compares the new device with the old one. It
 * collects a bitmask of changed settings and their bytes in a fixed order, then packs them with
 * the pump id. DeviceSetterThread calls update once the hub reports the package received. A setter
 * made with the empty constructor has no device and no package.
 */
package com.quatabex.webserver.device

import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.database.ExecutorMode
import com.quatabex.webserver.device.enums.SettingEnum
import com.quatabex.webserver.device.packing.DataPacker
import com.quatabex.webserver.entity.Device
import kotlin.experimental.or

/**
 * Set device parameters.
 */
class DeviceSetter {

    var dataPackage: ByteArray? = null
    private var dev: Device? = null

    /**
     * Leaves dev and dataPackage null, so update does nothing and returns true.
     */
    constructor()

    constructor(newDev: Device, oldDev: Device?) {
        dev = newDev

        val data: MutableList<Byte> = mutableListOf()
        val setting = getSettingData(oldDev, newDev, data)
        var bytes: Array<Byte>? = if (setting.toInt() != 0) data.toTypedArray() else null
        // PumpID must be non-null; it is cut to one byte, so ids 256 and 0 give the same byte.
        val deviceID: Byte = dev!!.PumpID!!.toByte()

        // With nothing changed the package carries no setting and no data.
        dataPackage = DataPacker.pack(deviceID, setting, bytes ?: emptyArray())
    }

    /**
     * get setting data according to diff of older and newer in device model.
     * @param older The older device model, maybe NULL.
     * @return The mixed value of Settings.
     */
    private fun getSettingData(older: Device?, newer: Device, data: MutableList<Byte>): Short {
        // Data bytes follow the order of the checks below; one-byte fields add one byte, the
        // others add two bytes high byte first, e.g. SpeedFlow 300 adds 0x01 then 0x2C.
        var setting = 0
        data.clear()

        // A null field in newer is left out entirely; with no older device every other field counts
        // as changed. Values are compared after truncation, so models 256 and 0 both give byte 0
        // and count as unchanged.
        if (newer.Model != null && (older?.Model == null || newer.Model!!.toByte() != older.Model!!.toByte())) {
            setting = setting or SettingEnum.PIPE_TYPE.value
            data.add(newer.Model!!.toByte())
        }
        if (newer.SpeedFlow != null && (older?.SpeedFlow == null || newer.SpeedFlow!!.toShort() != older.SpeedFlow!!.toShort())) {
            setting = setting or SettingEnum.SPEED_FLOW.value
            data.add((newer.SpeedFlow!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.SpeedFlow!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.SpeedDrop != null && (older?.SpeedDrop == null || newer.SpeedDrop!!.toShort() != older.SpeedDrop!!.toShort())) {
            setting = setting or SettingEnum.SPEED_DROP.value
            data.add((newer.SpeedDrop!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.SpeedDrop!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.AmountInitial != null && (older?.AmountInitial == null || older.AmountInitial!!.toShort() != newer.AmountInitial!!.toShort())) {
            setting = setting or SettingEnum.LIQUID_INITIAL.value
            data.add((newer.AmountInitial!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.AmountInitial!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.AmountDropped != null && (older?.AmountDropped == null || older.AmountDropped!!.toShort() != newer.AmountDropped!!.toShort())) {
            setting = setting or SettingEnum.LIQUID_DROPPED.value
            data.add((newer.AmountDropped!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.AmountDropped!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.HeatLevel != null && (older?.HeatLevel == null || older.HeatLevel!!.toByte() != newer.HeatLevel!!.toByte())) {
            setting = setting or SettingEnum.HEAT_LEVEL.value
            data.add(newer.HeatLevel!!.toByte())
        }
        if (newer.BottleIndex != null && (older?.BottleIndex == null || older.BottleIndex!!.toByte() != newer.BottleIndex!!.toByte())) {
            setting = setting or SettingEnum.BOTTLE_INDEX.value
            data.add(newer.BottleIndex!!.toByte())
        }
        if (newer.BottleTotal != null && (older?.BottleTotal == null || older.BottleTotal!!.toByte() != newer.BottleTotal!!.toByte())) {
            setting = setting or SettingEnum.BOTTLE_TOTAL.value
            data.add(newer.BottleTotal!!.toByte())
        }

        // Only the low 16 bits of the collected mask are returned.
        return setting.toShort()
    }

    /**
     * update db device
     * @return The result of execute SQL.
     */
    fun update(): Boolean {
        if (dev == null) return true

        // Each value is formatted with %s, so a null field becomes the text null, and the regex
        // then drops every Name=null, pair. For example, with SpeedDrop null the piece
        // SpeedDrop=null, vanishes. Every listed field is followed by a comma, so any of them can
        // be removed, while LastUpdateTime is always kept. The Mode column takes dev.Model.
        val sql = String.format("update device set AmountInitial=%s, Mode=%s, SpeedFlow=%s, SpeedDrop=%s, \n           " +
                "HeatLevel=%s, BottleIndex=%s, BottleTotal=%s, \n           " +
                "LastUpdateTime=datetime() where Pump_ID=? ",
            dev!!.AmountInitial, dev!!.Mode, dev!!.SpeedFlow, dev!!.SpeedDrop,
            dev!!.HeatLevel, dev!!.BottleIndex, dev!!.BottleTotal)
            .replace("\\b\\w+=null,".toRegex(), "")
        // Only the pump id is bound as a parameter; success means execute reported more than zero.
        return DBConnector.execute(ExecutorMode.UPDATE, sql, dev!!.PumpID) > 0L
    }
}
