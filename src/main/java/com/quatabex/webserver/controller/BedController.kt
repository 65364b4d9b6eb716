/*
 * Handles bed, patient and infusion-device requests by running SQL through DBConnector and sending
 * pump commands through UPRHubConnector. The read methods first call RemoteDataImporter to refresh
 * local tables, then query the V_Bed, V_Device or patient tables. The bind and remove methods
 * update the bed row and return the refreshed view through getOneBed. savePatient picks an insert
 * or one of two update shapes from the keys in the request map. Failures are reported by throwing
 * NormalException with a user-facing message.
 */
package com.quatabex.webserver.controller

import com.quatabex.webserver.common.JsonParser
import com.quatabex.webserver.component.NormalException
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.database.ExecutorMode
import com.quatabex.webserver.database.RemoteDataImporter
import com.quatabex.webserver.device.DeviceSetter
import com.quatabex.webserver.device.UPRHubConnector
import com.quatabex.webserver.device.enums.CommandEnum
import com.quatabex.webserver.entity.Device
import com.quatabex.webserver.entity.Patient
import com.quatabex.webserver.entity.VBed
import com.quatabex.webserver.entity.VDevice
import java.util.UUID

class BedController {
    /**
     * Returns the first V_Bed row for the bed number, or null when no row matches; no remote
     * import is attempted.
     */
    fun getOneBed(number: Long): VBed? {
        val list = DBConnector.query(VBed::class,"select * from V_Bed where number=?",number)
        return if(list.isEmpty()) null else list[0]
    }

    /**
     * Same lookup as getOneBed, but first tries a remote import keyed by the bed number with an
     * empty in-patient number.
     */
    fun readOneBed(number: Long): VBed?{
        try {
            RemoteDataImporter().import(number.toString(),"")
        }catch (e: Exception){
            // import failures are ignored, the local data is read anyway
        }
        val list = DBConnector.query(VBed::class,"select * from V_Bed where number=?",number)
        if(list.isNotEmpty()) return list[0]
        return null
    }

    fun readDevice(pumpID: Long): VDevice? {
        val list = DBConnector.query(VDevice::class,"select * from V_Device where pump_id=?",pumpID)
        return if(list.isEmpty()) null else list[0]
    }

    fun bindDevice(number: Long, pumpID: Long): VBed? {
        // An affected count of zero means no bed row has this number, so the method throws instead
        // of returning a stale or null bed.
        val r = DBConnector.execute(ExecutorMode.UPDATE,"update bed set pump_id=?, LastUpdateTime=datetime() where number=?",pumpID,number)
        if(r<=0L) throw NormalException("绑定失败!")
        return getOneBed(number)
    }

    fun removeDevice(number: Long): VBed? {
        val r = DBConnector.execute(ExecutorMode.UPDATE,"update bed set pump_id=null, LastUpdateTime=datetime() where number=?",number)
        if(r<=0L) throw NormalException("移除失败!")
        return getOneBed(number)
    }

    data class ReadPatientParameter(
        val Number: String? = null,
        val InPatientNum: String? = null
    )

    /**
     * Tries a remote import first; its exception message is kept for the error text instead of
     * aborting the lookup.
     */
    fun readPatient(par: ReadPatientParameter): Patient? {
        var imported: Boolean? = null
        var importError = ""
        try {
            imported = RemoteDataImporter().import(par.Number ?: "",par.InPatientNum ?: "")
        }catch (e: Exception){
            importError += e.message
        }
        /**
         * A null or empty InPatientNum means the lookup falls back to the bed number, resolving
         * the in-patient number through the bed row.
         */
        val isSelectByNumber = if(par.InPatientNum!=null && par.InPatientNum!=""){
            false
        } else{
            true
        }
        val sql = if(isSelectByNumber){
            "select * from patient where InPatientNum=(select b.InPatientNum from bed b where b.number=?) limit 1"
        }else{
            "select * from patient where InPatientNum=? limit 1"
        }
        val key = if(isSelectByNumber){ par.Number } else { par.InPatientNum }
        val list = DBConnector.query(Patient::class,sql,key)
        val patient: Patient? = if(list.isEmpty()) null else list[0]
        if(patient == null){
            // imported stays null only when the import threw, so that case reports the import
            // failure; otherwise it reports that no data exists for the given keys.
            throw NormalException(
                if(imported == null) "读取远程数据失败! $importError"
                else "不存在此床号'${par.Number}' 或住院号'${par.InPatientNum}'的数据")
        }
        return patient
    }

    fun bindPatient(number: Long, inPatientNum: String): VBed? {
        val r = DBConnector.execute(ExecutorMode.UPDATE,"update bed set InPatientNum=?, LastUpdateTime=datetime() where number=?",inPatientNum,number)
        if(r<=0L) throw NormalException("绑定失败!")
        return getOneBed(number)
    }

    fun removePatient(number: Long): VBed? {
        val r = DBConnector.execute(ExecutorMode.UPDATE,"update bed set InPatientNum=null, LastUpdateTime=datetime() where number=?",number)
        if(r<=0L) throw NormalException("绑定失败!")
        return getOneBed(number)
    }

    fun savePatient(patient: HashMap<*,*>?): Boolean {
        val p = JsonParser.parse(patient,Patient::class.java)
        if(p.InPatientNum==null || p.InPatientNum == "") throw NormalException("住院号不能为空!")
        // Number must be present and numeric; a missing key becomes the string "null" and toInt
        // throws.
        val number = patient!!["Number"].toString().toInt()
        // A missing, blank or zero ID means a new patient; for example ID "0" or no ID key both
        // take the insert path.
        val isInsert = if(!patient.containsKey("ID") || patient["ID"].toString()=="")true else patient["ID"].toString().toInt() == 0

        //是否已存在这个住院号
        if(isInsert && p.InPatientNum!=null){
            val inPatientNumIsExist = existsInPatientNum(p.InPatientNum!!)
            if(inPatientNumIsExist) throw NormalException("已存在这个住院号,请修改或者直接读取此住院号.")
        }

        val affect: Long
        //是不是fct分泵保存的
        val isFctUpdate = !patient.containsKey("FoodType")
        if(isInsert){
            //insert
            affect = insertOnePatient(p)
        }
        else {
            if(isFctUpdate){
                //分泵更新
                affect = updateOnePatient(p)
            }
            else{
                affect = updateOnePatientDetail(p)
            }
        }
        // After a successful insert with a positive bed number, the result comes from linking the
        // bed to the new in-patient number. With no bed number, only the patient-row count
        // decides.
        if(isInsert && number>0L && affect>0L){
            return DBConnector.execute(ExecutorMode.UPDATE,"update bed set InPatientNum=?, LastUpdateTime=datetime() where number=? ",p.InPatientNum,number) > 0L
        }
        if(affect<=0L) throw NormalException("保存病人信息失败!")
        return true
    }

    private fun existsInPatientNum(inpNum: String): Boolean{
        val map = DBConnector.queryOne("select count(*) cnt from patient where InPatientNum=?",inpNum)
        // The count is compared as text, so any value other than "0" counts as existing.
        return if(map==null) false else map["cnt"].toString() != "0"
    }

    private fun insertOnePatient(p: Patient): Long {
        // Uses the first 8 of the 32 hex characters left after removing the dashes from a random
        // UUID.
        var guid = UUID.randomUUID().toString().replace("-","").substring(0,8)
        return DBConnector.execute(ExecutorMode.INSERT,"insert into patient(Guid, Name, DocID, Gender, Age, \n            InPatientNum, Birthday, Mobile, InPatientDate, OutPatientDate,\n            ServeLevel, DrugAllergy, FoodType, BodyTemperature, Situation,\n            Doctor, Nurse, Medicine) \n            values(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)",
            guid,p.Name, p.DocID, p.Gender, p.Age,
            p.InPatientNum, p.Birthday, p.Mobile, p.InPatientDate, p.OutPatientDate,
            p.ServeLevel,p.DrugAllergy, p.FoodType, p.BodyTemperature, p.Situation,
            p.Doctor, p.Nurse, p.Medicine )
    }

    private fun updateOnePatient(p: Patient): Long {
        // Updates only the identity, level, temperature and medicine fields, matched by the row id
        // from the request.
        return DBConnector.execute(ExecutorMode.UPDATE,"update patient set Name=?, DocID=?, Gender=?, Age=?, ServeLevel=?, \n            BodyTemperature=?, Medicine=?, LastUpdateTime=datetime() where id=?",
            p.Name, p.DocID, p.Gender, p.Age, p.ServeLevel,
            p.BodyTemperature, p.Medicine, p.ID)
    }

    private fun updateOnePatientDetail(p: Patient): Long {
        // Full detail update matched by id. Unlike updateOnePatient, it writes no DocID, Gender,
        // Age or Medicine.
        return DBConnector.execute(ExecutorMode.UPDATE,"update patient set Name=?, Birthday=?, Mobile=?, InPatientDate=?, ServeLevel=?, \n            DrugAllergy=?, FoodType=?, BodyTemperature=?, Situation=?, Doctor=?, \n            Nurse=?, LastUpdateTime=datetime() where id=?",
            p.Name, p.Birthday, p.Mobile, p.InPatientDate, p.ServeLevel,
            p.DrugAllergy, p.FoodType, p.BodyTemperature, p.Situation,p.Doctor,
            p.Nurse, p.ID)
    }

    fun startDevice(pumpID: Long): Boolean {
        // The pump ID is cut to its low 8 bits, e.g. 300 becomes 44. A null connector instance and
        // a false result both count as a failed send.
        val r = UPRHubConnector.instance?.command(pumpID.toInt().toByte(),
            CommandEnum.START
        )
        if(r == null || !r) throw NormalException("启动命令发送失败!")
        return true
    }

    fun stopDevice(pumpID: Long): Boolean {
        val r = UPRHubConnector.instance?.command(pumpID.toInt().toByte(),
            CommandEnum.STOP
        )
        if(r == null || !r) throw NormalException("停止命令发送失败!")
        return true
    }

    fun setDevice(pars: HashMap<*, *>): Boolean {
        // PumpID must exist and parse to a positive integer; a non-numeric value throws
        // NumberFormatException before this check's message.
        if(!pars.containsKey("PumpID") || pars["PumpID"].toString().toInt()<=0){
            throw NormalException("缺少PumpID值.")
        }
        val device = JsonParser.parse(pars,Device::class.java)
        // SpeedMode "0" derives flow from drops, e.g. a drop rate of 20 gives a flow of 60. Mode
        // "1" derives drops from flow. Any other or missing mode clears both values. The !!
        // operators throw when the source speed is absent.
        when(pars["SpeedMode"]?.toString()){
            "0" -> {
                device.SpeedFlow = device.SpeedDrop!! * 3
            }
            "1" -> {
                device.SpeedDrop = device.SpeedFlow!! / 3
            }
            else -> {
                device.SpeedDrop = null
                device.SpeedFlow = null
            }
        }
        val list = DBConnector.query(Device::class,"select * from device where Pump_ID=?",device.PumpID)
        val oldDevice: Device? = if(list.isEmpty()) null else list[0]
        // Mode always comes from the stored row, never from the request, and is null when the pump
        // has no stored row.
        device.Mode = oldDevice?.Mode
        // The setter receives both the new settings and the stored row, which is null for an
        // unknown pump.
        val deviceSetter = DeviceSetter(device,oldDevice)

        // The settings are handed to a background setter thread on the hub connector. A false or
        // null result, including a missing connector instance, is reported as a failed send.
        val r = UPRHubConnector.instance?.startDeviceSetterThread(deviceSetter)
        if(r == null || !r) throw NormalException("参数设置命令发送失败!")
        return true
    }

}
