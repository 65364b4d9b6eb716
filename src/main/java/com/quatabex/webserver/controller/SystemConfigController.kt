/*
 * Reads and saves the system configuration and keeps the hub and the bed and device tables in step
 * with it. setSystemConfig validates the input, compares it with the stored config, sends a
 * changed device capacity to the hub, resizes beds, trims devices, then writes the config.
 * scanAllDevices asks the hub to report every device.
 */
package com.quatabex.webserver.controller

import com.quatabex.webserver.MainActivity
import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.device.UPRHubConnector
import com.quatabex.webserver.entity.VConfig

class SystemConfigController {
    fun getSystemConfig(): VConfig {
        // With no Config row a default VConfig is used, and ServerVersion always comes from the
        // running app rather than the database.
        var config = DBConnector.query(VConfig::class, "select * from Config limit 1").firstOrNull()
        if (config == null)
            config = VConfig()

        config.ServerVersion = (MainActivity.instance as MainActivity).appVersion
        return config
    }

    fun setSystemConfig(config: VConfig): Boolean {
        if (config.TotalBeds == null || config.TotalDevices == null || config.TotalDevices !in 1..254)
            throw NormalException("数值无效或超出有效范围.")

        // Comparing with the stored values means unchanged totals cause no hub call and leave the
        // bed and device rows untouched.
        val old = getSystemConfig()
        if (old.TotalDevices != config.TotalDevices)    // 如果更改了设备容量
            UPRHubConnector.instance?.setCapacity(config.TotalDevices!!.toByte())

        if (old.TotalBeds != config.TotalBeds)
            tryUpdateBeds(config.TotalBeds!!)

        if (old.TotalDevices != config.TotalDevices)
            tryUpdateDevices(config.TotalDevices!!)

        // There is no where clause, so every Config row is written; any non-negative count, zero
        // included, counts as success.
        return DBConnector.execute("update config set DepartmentName=?, TotalBeds=?, TotalDevices=?, \n" +
                "                AutoFillBedNumber=?, RemoteDBUrl=?, RemoteDBAccount=?, RemoteDBPassword=? ",
                config.DepartmentName, config.TotalBeds, config.TotalDevices,
                config.AutoFillBedNumber, config.RemoteDBUrl, config.RemoteDBAccount,
                config.RemoteDBPassword
        ) >= 0
    }

    /** 扫描所有设备 **/
    fun scanAllDevices(): Boolean {
        try {
            if (!UPRHubConnector.available())
                throw NormalException("Hub设备不可用!")
            if (!UPRHubConnector.instance!!.getAll())
                throw NormalException("发送getAll失败!")
        } catch (e: Exception) {
            // This also catches the NormalExceptions thrown just above, so they are rethrown
            // carrying only their message.
            throw NormalException(e.message)
        }

        return true
    }

    /** 按床位总数增加或删除床位 **/
    private fun tryUpdateBeds(totalBeds: Int): Boolean {
        val bed = DBConnector.queryOne("select max(id) maxID, count(*) cnt from bed")
        val maxBedID = bed?.get("maxID") as Int? ?: 0
        val cntBeds = bed?.get("cnt") as Int? ?: 0
        // Example: maxID 10, cnt 8 and totalBeds 12 insert four beds with ID and Number 11 to 14,
        // numbered after the highest existing ID.
        if (totalBeds > cntBeds) {      // 增加
            val sqls = ArrayList<String>()
            for (i in 1..(totalBeds - cntBeds))
                sqls.add(String.format("insert into bed(ID, Number) values(%d, %d)", i + maxBedID, i + maxBedID))
            return DBConnector.execute(sqls.toTypedArray()) > 0
        }
        else if (totalBeds < cntBeds) { // 减少
            // pivotID is the highest of the lowest totalBeds IDs. For IDs 2, 4, 7, 9 and totalBeds
            // 2 it is 4, so beds 7 and 9 are deleted.
            val map = DBConnector.queryOne("select max(v.id) maxID from (select * from bed order by id limit ?) v", totalBeds)
            val pivotID = map?.get("maxID") ?: 0
            return DBConnector.execute("delete from bed where id >?", pivotID) > 0
        }

        return false
    }

    /** 如果设置中设备数量减少，则连带删除多余的设备 **/
    private fun tryUpdateDevices(totalDevices: Int): Boolean {
        val device = DBConnector.queryOne("select max(id) maxID, count(*) cnt from device")
        val cntDevices = device?.get("cnt") as Int? ?: 0
        // Only shrinking is handled; a larger capacity adds no device rows.
        if ((totalDevices) < cntDevices) { // 减少
            val map = DBConnector.queryOne("select max(v.id) maxID from (select * from device order by id limit ?) v", totalDevices)
            val pivotID = map?.get("maxID") ?: 0
            return DBConnector.execute("delete from device where id >?", pivotID) > 0
        }

        return false
    }
}
