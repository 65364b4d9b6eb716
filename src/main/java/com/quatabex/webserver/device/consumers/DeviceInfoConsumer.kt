/*
 * Stores a device status packet in the Device table, inserting a row for a new pump or building an
 * update whose extra clauses keep run-time and finished-amount totals. It then logs a compact form
 * of the packet and acknowledges it to the pump. The acknowledgement depends on the shared
 * DataSender state: a pending setter request is answered with a stop signal and advanced to
 * REQUEST_SENT, and anything else gets a go-on signal. The bed auto-fill setting is read from
 * Config once and cached.
 */
package com.quatabex.webserver.device.consumers

import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.common.JsonParser
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.database.ExecutorMode
import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.enums.DeviceSetterStateEnum
import com.quatabex.webserver.device.enums.FunctionCodeEnum
import com.quatabex.webserver.device.enums.SignalEnum
import com.quatabex.webserver.device.enums.StatusEnum
import com.quatabex.webserver.device.packing.DeviceInfo
import com.quatabex.webserver.device.packing.SimpleInfo

class DeviceInfoConsumer: BaseConsumer() {

    /**
     * Claims DEVICE_INFO packets for pump IDs 1 to 254; a null pump ID throws here.
     */
    override fun match(data: SimpleInfo): Boolean {
        return data.pumpID!! in 1..254 && FunctionCodeEnum.DEVICE_INFO.value == data.funID
    }

    /**
     * The cast relies on match having passed only DEVICE_INFO packets. The result reflects only
     * the database write, not whether the reply was sent.
     */
    override fun consume(data: SimpleInfo): Boolean {
        data as DeviceInfo
        val dbResult = if (exists(data)) {
            update(data)
        } else {
            insert(data)
        }
        // Each quoted key shrinks to its first letter plus its first capital letter, so
        // "speedFlow": becomes sF: and "status": becomes s:; the remaining quotes are then
        // dropped.
        var str = JsonParser.parse(data)
        str = str.replace("\\\"([a-z])[a-z]+([A-Z])?[a-z]*\\\":".toRegex(), "$1$2:")
            .replace("\\\"", "", true)
            .replace("null:", "", false)
        ExceptionTracer.output(this, " * consume(devInfo) \n\t dev=$str\n", 'i')
        // The state advances only when the stop reply was actually sent, so a failed send leaves
        // the request pending for the next packet.
        if (DataSender.state === DeviceSetterStateEnum.REQUEST_CREATED) {
            if (reply(data.pumpID!!.toInt(), SignalEnum.OK_AND_STOP)) {
                DataSender.state = DeviceSetterStateEnum.REQUEST_SENT
                ExceptionTracer.output(this, " #2 Consume and reply(" + SignalEnum.OK_AND_STOP.name + "), state := REQUEST_SENT", 'i')
            } else {
                ExceptionTracer.output(this, " #2 [Failed] on reply", 'i')
            }
        } else {
            if (reply(data.pumpID!!.toInt(), SignalEnum.OK_AND_GO_ON)) {
                ExceptionTracer.output(this, " * Consume and reply(" + SignalEnum.OK_AND_GO_ON.name + ").", 'i')
            } else {
                ExceptionTracer.output(this, " [Failed] on reply", 'i')
            }
        }
        return dbResult
    }

    /**
     * True only when the count is exactly 1, so a pump with two rows counts as absent and gets
     * inserted again.
     */
    private fun exists(info: DeviceInfo): Boolean {
        val infoInDB = DBConnector.queryOne("select count(*) cnt from Device where Pump_ID=?", info.pumpID)
        return infoInDB != null && infoInDB.containsKey("cnt") && infoInDB["cnt"].toString() == "1"
    }

    /**
     * ID and Pump_ID both take the pump ID. The method returns true whatever the statements do.
     */
    private fun insert(info: DeviceInfo): Boolean {
        DBConnector.execute(ExecutorMode.INSERT, """insert into Device(ID, Pump_ID, SpeedFlow, SpeedDrop, 
                AmountInitial, AmountDropped, HeatLevel, RealTemperature, 
                RealSpeedDrop, BottleIndex, BottleTotal, Status, 
                Power, Mode, Model, ErrorCode, 
                PatientName, PatientDocID) 
            values(?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?) """,
            info.pumpID, info.pumpID, info.speedFlow, info.speedDrop,
            info.amountInitial, info.amountDropped, info.heatLevel, info.realTemperature,
            info.realSpeedDrop, info.bottleIndex, info.bottleTotal, info.status?.value,
            info.power, info.mode?.value, info.model, info.errorCode?.value,
            info.patientName, info.patientDocID)
        // Links the bed whose number equals the pump ID, and only if that bed has no pump yet.
        if (autoSetBedNumber) {
            DBConnector.execute(ExecutorMode.UPDATE, "update bed set pump_id=? where pump_id is null and number=?", info.pumpID, info.pumpID)
        }
        return true
    }

    /**
     * Fills a missing speed from the other one at a factor of 3: speedDrop 20 gives speedFlow 60,
     * and speedFlow 61 gives speedDrop 20 by integer division. The filled values also appear in
     * the log written by consume.
     */
    fun update(info: DeviceInfo): Boolean {
        if (info.speedDrop != null && info.speedFlow == null) {
            info.speedFlow = (info.speedDrop!! * 3).toShort()
        } else if (info.speedFlow != null && info.speedDrop == null) {
            info.speedDrop = (info.speedFlow!! / 3).toShort()
        }
        val result = DBConnector.execute(ExecutorMode.UPDATE, createUpdateSql(info))
        return result > 0L
    }

    /**
     * Values are written into the statement text; every non-null field adds "Name=value,", enums
     * contribute their value, and text fields lose their single quotes. LastUpdateTime always
     * comes last, so the list never ends in a comma.
     */
    private fun createUpdateSql(info: DeviceInfo): String {
        val sql = StringBuilder(1000)
        // "Name=value," for a set value, nothing for null
        val assign: (String, Any?) -> String = { name: String, value: Any? -> if (value == null) "" else "$name=$value," }
        sql.append("update Device set ")
        sql.append(assign("SpeedFlow", info.speedFlow))
        sql.append(assign("SpeedDrop", info.speedDrop))
        sql.append(assign("AmountInitial", info.amountInitial))
        sql.append(assign("AmountDropped", info.amountDropped))

        sql.append(assign("HeatLevel", info.heatLevel))
        sql.append(assign("RealTemperature", info.realTemperature))
        sql.append(assign("RealSpeedDrop", info.realSpeedDrop))
        sql.append(assign("BottleIndex", info.bottleIndex))

        sql.append(assign("BottleTotal", info.bottleTotal))
        sql.append(if (info.status == null) "" else ("Status=" + info.status?.value + ','))
        sql.append(assign("Power", info.power))
        sql.append(if (info.mode == null) "" else ("Mode=" + info.mode?.value + ','))

        sql.append(assign("Model", info.model))
        sql.append(if (info.errorCode == null) "" else ("ErrorCode=" + info.errorCode?.value + ','))
        sql.append(if (info.patientName == null) "" else ("PatientName='" + info.patientName?.replace("'", "", false) + "',"))
        sql.append(if (info.patientDocID == null) "" else ("PatientDocID='" + info.patientDocID?.replace("'", "", false) + "', "))

        // On start, a StartTime from an earlier day or no StartTime resets the day counters, and a
        // PauseTime from an earlier day is cleared before StartTime is set to now.
        if (info.status == StatusEnum.WORKING) {
            sql.append("LastDuration=case when StartTime is null or date('now') <> date(StartTime) then 0 else LastDuration end, ")
                .append("TodayDuration=case when StartTime is null or date('now') <> date(StartTime) then 0 else TodayDuration end, ")
                .append("TodayFinished=case when StartTime is null or date('now') <> date(StartTime) then 0 else TodayFinished end, ")
                .append("PauseTime=case when PauseTime is null or date('now') <> date(PauseTime) then null else PauseTime end, ")
                .append("StartTime=datetime(), ")
        }
        // On stop or off, the seconds since StartTime become LastDuration and are added to
        // TodayDuration; a start 90 seconds ago gives 90 for both parts.
        if (info.status == StatusEnum.STOP || info.status == StatusEnum.OFF) {
            sql.append("PauseTime=datetime(), ")
                .append("LastDuration=case when StartTime is null then 0 else round(julianday('now')*86400 - julianday(StartTime)*86400) end, ")
                .append("TodayDuration=ifnull(TodayDuration, 0) + case when StartTime is null then 0 else round(julianday('now')*86400 - julianday(StartTime)*86400) end, ")
        }
        // A report under 50 may mean a new bottle began. SQLite reads SET expressions from the
        // stored row, so with 300 stored and 10 reported, TodayFinished grows by 300. When the
        // stored amount is not smaller but still exceeds TodayFinished, TodayFinished takes the
        // stored amount.
        if (info.amountDropped != null && info.amountDropped!! < 50) {
            sql.append(("TodayFinished=case when " + info.amountDropped + " < ifnull(AmountDropped, 0) then ifnull(TodayFinished, 0) + ifnull(AmountDropped, 0) "
                    + "\n|   when ifnull(TodayFinished, 0) < ifnull(AmountDropped, 0) then AmountDropped"
                    + "\n|   else TodayFinished end, ").trimMargin())
        }
        sql.append(" LastUpdateTime=datetime() where Pump_ID=" + info.pumpID + " ")
        return sql.toString()
    }

    /**
     * If Config has no row, the cache stays null, so the next call queries again and returns false
     * meanwhile; otherwise the value is true only when AutoFillBedNumber equals 1.
     */
    private val autoSetBedNumber: Boolean
        get() {
            if (_auto == null) {
                val config = DBConnector.queryOne("select * from Config order by ID limit 1")
                _auto = if (config == null) null else config["AutoFillBedNumber"] == 1
            }
            return _auto ?: false
        }
    private var _auto: Boolean? = null
}
