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

    constructor()

    constructor(newDev: Device, oldDev: Device?) {
        dev = newDev

        val data: MutableList<Byte> = mutableListOf()
        // Setting holds one bit per changed field, and data gets that field's bytes.
        val setting = getSettingData(oldDev, newDev, data)
        var bytes: Array<Byte>? = if (setting.toInt() != 0) data.toTypedArray() else null
        val deviceID: Byte = dev!!.pumpID!!.toByte()

        dataPackage = DataPacker.pack(deviceID, setting, bytes!!)
    }

    /**
     * get setting data according to diff of older and newer in device model.
     * @param older The older device model, maybe NULL.
     * @return The mixed value of Settings.
     */
    private fun getSettingData(older: Device?, newer: Device, data: MutableList<Byte>): Short {
        // Bytes are appended in the fixed order of the checks below, one bit in setting for each
        // field appended.
        var setting: Short = 0
        data.clear()

        // A null field in newer is left out entirely. Values are compared after truncation, so
        // models 256 and 0 both give byte 0 and count as unchanged.
        if (newer.model != null && (older!!.model == null || newer.model!!.toByte() != older.model!!.toByte())) {
            setting = setting or SettingEnum.PIPE_TYPE.value
            data.add(newer.model!!.toByte())
        }
        if (newer.speedFlow != null && (older!!.speedFlow == null || newer.speedFlow!!.toShort() != older.speedFlow!!.toShort())) {
            setting = setting or SettingEnum.SPEED_FLOW.value
            // Two-byte values go high byte first, so 300 gives 0x01, 0x2C.
            data.add((newer.speedFlow!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.speedFlow!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.speedDrop != null && (older!!.speedDrop == null || newer.speedDrop!!.toShort() != older.speedDrop!!.toShort())) {
            setting = setting or SettingEnum.SPEED_DROP.value
            data.add((newer.speedDrop!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.speedDrop!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.amountInitial != null && (older!!.amountInitial == null || older.amountInitial!!.toShort() != newer.amountInitial!!.toShort())) {
            setting = setting or SettingEnum.LIQUID_INITIAL.value
            data.add((newer.amountInitial!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.amountInitial!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.amountDropped != null && (older!!.amountDropped == null || older.amountDropped!!.toShort() != newer.amountDropped!!.toShort())) {
            setting = setting or SettingEnum.LIQUID_DROPPED.value
            data.add((newer.amountDropped!!.toShort().toInt() shr 8 and 0xff).toByte())
            data.add((newer.amountDropped!!.toShort().toInt() and 0xff).toByte())
        }
        if (newer.heatLevel != null && (older!!.heatLevel == null || older.heatLevel!!.toByte() != newer.heatLevel!!.toByte())) {
            setting = setting or SettingEnum.HEAT_LEVEL.value
            data.add((newer.heatLevel!!.toByte().toInt()).toByte())
        }
        if (newer.bottleIndex != null && (older!!.bottleIndex == null || older.bottleIndex!!.toByte() != newer.bottleIndex!!.toByte())) {
            setting = setting or SettingEnum.BOTTLE_INDEX.value
            data.add((newer.bottleIndex!!.toByte().toInt()).toByte())
        }
        if (newer.bottleTotal != null && (older!!.bottleTotal == null || older.bottleTotal!!.toByte() != newer.bottleTotal!!.toByte())) {
            setting = setting or SettingEnum.BOTTLE_TOTAL.value
            data.add((newer.bottleTotal!!.toByte().toInt()).toByte())
        }

        return setting
    }

    /**
     * update db device
     * @return The result of execute SQL.
     */
    fun update(): Boolean {
        // An instance built with no arguments has no device, so nothing is written and the update
        // reports success.
        if (dev == null) return true

        // A null field formats as "Name=null," and the regex removes it, leaving that column
        // unchanged. Every field is followed by a comma, so any of them can be dropped.
        val sql = String.format("update device set AmountInitial=%s, Mode=%s, SpeedFlow=%s, SpeedDrop=%s, \n           " +
                "HeatLevel=%s, BottleIndex=%s, BottleTotal=%s, \n           " +
                "LastUpdateTime=datetime() where Pump_ID=? ",
            dev!!.amountInitial, dev!!.mode, dev!!.speedFlow, dev!!.speedDrop,
            dev!!.heatLevel, dev!!.bottleIndex, dev!!.bottleTotal)
            .replace("\\b\\w+=null,".toRegex(), "")
        val params: Array<Any?> = arrayOf(dev!!.pumpID)
        // True only when at least one row with that Pump_ID changed.
        return DBConnector.execute(ExecutorMode.UPDATE, sql, params) > 0L
    }
}
