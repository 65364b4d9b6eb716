/*
 * Gathers developer test tools: reading the log and app version, querying a MySQL view, feeding a
 * synthetic pump reply to DeviceInfoConsumer, classifying hex frames, and passing raw SQL or bytes
 * to DBConnector and DataSender. The simulator flag is computed once per instance from the device
 * code. It gates only test and writeLog, which throw NormalException on other devices.
 */
package com.quatabex.webserver.controller

import com.quabenex.database.DataTable
import com.quabenex.database.MysqlReader
import com.quabenex.extension.toBytes
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.MainActivity
import com.quatabex.webserver.common.Activator
import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.UPRHubConnector
import com.quatabex.webserver.device.consumers.DeviceInfoConsumer
import com.quatabex.webserver.device.enums.FunctionCodeEnum
import com.quatabex.webserver.device.enums.StatusEnum
import com.quatabex.webserver.device.packing.DataPackageFinder
import com.quatabex.webserver.device.packing.DataUnpacker
import com.quatabex.webserver.device.packing.DeviceInfo
import com.quatabex.webserver.device.packing.SimpleInfo

/**
 * description: 测试工具
 **/
class ToolsController {

    /**
     * True when the device code occurs anywhere in the fixed text, as a plain substring match.
     */
    private val simulator = "模拟器=安卓6:19261262,安卓8:87AC61B0;会议室电视屏=3A38D2FF;红筹1=C79957C7".contains(Activator.getDeviceCode())

    fun log(): String {
        return ExceptionTracer.readLogFile()
    }

    fun getServerVersion(): String {
        return (MainActivity.instance as MainActivity).appVersion
    }

    fun debug(): DataTable {
        // The URL comes from the DEBUG_DB_URL system property, falling back to the built-in
        // address; every row of v_ShuYeBaoJing is returned.
        val reader =
            MysqlReader(
                System.getProperty(DEBUG_DB_URL, "jdbc:mysql://10.0.2.2:3306/db_his?useSSL=false&allowPublicKeyRetrieval=true&useUnicode=true&characterEncoding=utf8&serverTimezone=UTC"), "developer",
                "<password>"
            )
        return reader.query("select * from v_ShuYeBaoJing")
    }

    /**
     * 测试走固定的代码
     */
    fun test(par: String?): Boolean {
        if (!simulator) throw NormalException("非模拟器不允许测试此方法!")
        // Builds a successful SETTING reply for pump 0x03.
        val info = DeviceInfo(SimpleInfo())
        info.pumpID = 0x03
        info.funID = FunctionCodeEnum.SETTING.value
        info.result = true
        // Null or "0" sets STOP and "1" sets WORKING. Any other text is parsed as a Short into
        // amountDropped and leaves status unset, so text that is not a number or is out of Short
        // range throws NumberFormatException.
        when (par) {
            null, "0" -> info.status = StatusEnum.STOP
            "1" -> info.status = StatusEnum.WORKING
            else -> info.amountDropped = par.toShort()
        }
        return DeviceInfoConsumer().update(info)
    }

    fun writeLog(msg: String?): Boolean {
        if (!simulator) throw NormalException("非模拟器不允许测试此方法!")
        // A null message is written as an empty string.
        ExceptionTracer.output(msg.orEmpty())
        return true
    }

    fun validate(hex: String?): String {
        val data = hex!!.toBytes()
        // Bytes that pass neither the send nor the receive frame check give NONE. Otherwise the
        // unpacked function ID maps to its enum name, or to UNKNOWN when parse finds none.
        if (!DataPackageFinder.validateSends(data) && !DataPackageFinder.validateReceives(data)) {
            return "NONE"
        }
        val unpack = DataUnpacker.unpack(data)
        return FunctionCodeEnum.parse(unpack.funID!!)?.name ?: "UNKNOWN"
    }

    fun HubIsAvailable(): Boolean = UPRHubConnector.available()

    fun DBQuery(sql: String): DataTable = DBConnector.query(sql)

    fun DBExecute(sql: String): Long {
        // Text is trimmed of spaces and control characters, then split at every semicolon, so
        // "a;b;" gives the commands "a", "b" and "".
        val cmds = sql.trim { it <= ' ' }.split(";").toTypedArray()
        return DBConnector.execute(cmds).toLong()
    }

    fun sendData(hex: String?): Boolean {
        // Because && short-circuits, DataSender.instance is used only when the hub reports
        // available.
        return UPRHubConnector.available() && DataSender.instance!!.send(hex!!.toBytes())
    }

    companion object {
        /** System property that points debug() at another hospital database than the emulator's host. */
        const val DEBUG_DB_URL = "quatabex.debug.db.url"
    }
}
