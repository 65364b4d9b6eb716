/*
 * Builds the home dashboard's data for a web server: device alert lists, online and offline
 * counts, near-finished infusions, the notice, beds, unbound devices and alarming beds, mostly
 * read from the database through DBConnector. Most methods first check whether the UPR hub
 * connection is up, or whether the session's user passes the simulator account test. When neither
 * holds, getCautions and getSummaries throw NormalException, getEnding returns an empty list,
 * getUnboundDevices and getCautionBeds return null, and getBeds switches to a bed-and-patient
 * join.
 */
package com.quatabex.webserver.controller

import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.component.Security
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.device.UPRHubConnector
import com.quatabex.webserver.device.enums.ErrorCodeEnum
import com.quatabex.webserver.device.enums.StatusEnum
import com.quatabex.webserver.entity.Notice
import com.quatabex.webserver.entity.VBed
import com.yanzhenjie.andserver.http.HttpRequest

class HomeController {

    /**
     * 获取设备异常警告：停机的与报错的
     */
    fun getCautions(request: HttpRequest): List<String> {
        val cautions = mutableListOf<String>()
        val instance = UPRHubConnector.instance
        // Fails the whole call unless the hub is connected or the caller passes the simulator
        // account test.
        if (instance?.connected != true && !simulator(request)) {
            throw NormalException("UPR设备掉线了!!")
        }
        // 停机
        val numberTable = DBConnector.query(
            """select Number, ifnull(Number, 'N') as NumStr from V_Device 
           where Status=? and (ErrorCode=0 or ErrorCode=?) order by NumStr, ID""",
            StatusEnum.STOP.value, ErrorCodeEnum.OK.value
        )
        var stopped = ""
        numberTable.maps().forEach {
            // String plus on a null Number appends the text "null", so rows 3, null, 5 build
            // "3,null,5".
            stopped += if (stopped.isEmpty()) it["Number"] else ",${it["Number"]}"
        }
        // Strips those "null" texts, so the example becomes "3,,5" and keeps one slot per row.
        stopped = stopped.replace( Regex("null"), "")
        cautions.add("Stop=$stopped")

        // Any non-OK ErrorCode is listed here whatever the Status, so a device can be in both
        // lists.
        val error = DBConnector.query(
            """select Number, ifnull(Number, 'N') as NumStr from V_Device 
           where ErrorCode <> ? order by NumStr, ID""", ErrorCodeEnum.OK.value
        )
        var errors = ""
        error.maps().forEach {
            errors += if (errors.isEmpty()) it["Number"] else ",${it["Number"]}"
        }
        errors = errors.replace( Regex("null"), "")
        cautions.add("Error=$errors")
        return cautions
    }

    /**
     * 设备数量统计
     */
    fun getSummaries(request: HttpRequest): DeviceSummary {
        // 连接检测
        val instance = UPRHubConnector.instance
        if (instance?.connected != true && !simulator(request)) {
            throw NormalException("UPR设备掉线了!!")
        }
        val config = SystemConfigController().getSystemConfig()
        val stat = DBConnector.queryOne(
            """select 
                count(case when Status=0x11 or Status=0x55 then 1 else null end) as OnlineAmount 
                from Device""")
        // Throws if the query gives no row or if the count is not mapped to Int.
        val onlineAmount = stat!!["OnlineAmount"] as Int
        // With TotalDevices 20 and 12 online, offline is 8; with no TotalDevices configured, total
        // is 0 and offline is 12 - 12 = 0.
        return DeviceSummary(config.TotalDevices ?: 0, onlineAmount, (config.TotalDevices ?: onlineAmount) - onlineAmount)
    }

    /**
     * 获取即将完成输液的设备
     */
    fun getEnding(request: HttpRequest, threshold: Int): List<VEnding> {
        // Null amounts count as 0, and only rows whose Remain falls in [0, threshold] come back,
        // smallest first: initial 500 and dropped 460 give Remain 40, which passes when threshold
        // is 40 or more.
        val sql = """select * from (select Number, Pump_ID, AmountInitial, AmountDropped, 
             (ifnull(AmountInitial, 0) - ifnull(AmountDropped, 0)) as Remain 
             from v_device
             where (Status=0 or Status=${StatusEnum.WORKING.value} or Status=${StatusEnum.STOP.value}) and ErrorCode=${ErrorCodeEnum.OK.value}) as v where Remain >=0 and Remain <=$threshold 
             order by Remain """
        val conn = UPRHubConnector.instance
        return if (conn?.connected == true || simulator(request)) DBConnector.query<VEnding>(sql) else ArrayList()
    }

    /**
     * 获取系统公告，只有一条
     */
    fun getNotice(): Notice? {
        val notices = DBConnector.query<Notice>("select * from Notice limit 1")
        if (notices.isEmpty()) return null
        return notices[0]
    }

    /**
     * 获取病床信息，根据模式判断数据的来源
     */
    fun getBeds(request: HttpRequest, threshold: Int, row: Int, col: Int): List<VBed>? {
        val conn = UPRHubConnector.instance
        // When the hub is up or the user passes the simulator test, beds come from V_Bed;
        // otherwise the left join also lists beds that have no matching patient.
        return if (conn?.connected == true || simulator(request)) DBConnector.query<VBed>("select * from V_Bed order by Number")
        else DBConnector.query<VBed>("""select b.Number, p.ID as Patient_ID, p.* from Bed b 
               left join Patient p on b.InPatientNum= p.InPatientNum order by Number """)
    }

    /**
     * 设备表中未绑定到床位的信息
     */
    fun getUnboundDevices(request: HttpRequest): List<UnboundDevice>? {
        val conn = UPRHubConnector.instance
        return if (conn?.connected == true || simulator(request)) DBConnector.query<UnboundDevice>(
            """select d.* from Device d where not exists (select * from bed b where b.pump_id = d.pump_id)"""
        ) else null
    }

    /**
     * 获取异常床位
     */
    fun getCautionBeds(request: HttpRequest, threshold: Int): List<VCautionBed>? {
        // Ending is 1 only for ErrorCode 112. Such a row passes the filter only through the amount
        // test, for example initial 500, dropped 450 and threshold 60 give 510 > 500.
        val sql = String.format("""select ID, Number, ErrorCode, case when ErrorCode = 112 then 1 else 0 end Ending from V_Bed 
                where device_id is not null and ((ErrorCode > 112) or (AmountDropped + %d > AmountInitial))""", threshold)

        val conn = UPRHubConnector.instance
        return if (conn?.connected == true || simulator(request)) DBConnector.query<VCautionBed>(sql) else null
    }

    /**
     * 判断当前用户是否为模拟器账号
     */
    private fun simulator(request: HttpRequest): Boolean {
        // A failed session check gives no user, so the fallback account below is used.
        val currentUser = if (!Security().inspectSession(request)) null else Security().getCurrentUser(request)
        val account = currentUser?.Account ?: "#\$?"
        // The in operator on a String tests for a substring, so any account text found inside this
        // list passes, and the fallback "#$?" does not.
        return account in "admin;模拟器=FE196AC5,DC139176,19261262;会议室电视屏=3A38D2FF;红牌1=C79957C7"
    }
    data class DeviceSummary(var TotalAmount:Int?, var OnlineAmount:Int?, var OfflineAmount:Int?)
    data class VEnding(var Number:Int? = null, var PumpID: Int? = null, var Remain: Int? = null)
    data class VBed2(
        var ID: Int? = null, var Number: Int? = null,  var PatientID: Int? = null,
        var PumpID: Int? = null,
        var Name: String? = null, var ServeLevel: Int?= null,
        var BodyTemperature: Float? = null, var GenderName: String? = null,
        var SpeedFlow: Int? = null, var SpeedDrop: Int? = null, var AmountInitial: Int? = null,
        var AmountDropped: Int? = null,
        var HeatLevel: Int? = null, var Mode:Int? = null,
        var ErrorCode:Int? = null, var Status:Int? = null
    )
    data class UnboundDevice(var PumpID: Int? = null,
                        var SpeedFlow: Int? = null,var SpeedDrop: Int? = null, var AmountInitial: Int? = null,
                        var AmountDropped: Int? = null,
                        var Mode:Int? = null,
                        var ErrorCode:Int? = null,
                        var Status:Int? = null)
    data class VCautionBed(var ID:Int?  = null, var Number:Int? = null, var ErrorCode:Int? = null, var Ending:Int = 0)
}
