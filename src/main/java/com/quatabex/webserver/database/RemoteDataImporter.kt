/*
 * Copies one patient from a remote MySQL view into the local database. Connection settings come
 * from the first local Config row. The remote row is matched by bed name or inpatient number, and
 * only the first match is used. The local bed row gets the inpatient number, then the patient row
 * is updated if one exists or inserted if not. The Column entries' names are the keys read from
 * that remote row.
 */
package com.quatabex.webserver.database

import com.quabenex.database.MysqlReader
import com.quatabex.webserver.entity.Config
import java.util.UUID

/**
 * 远程数据库导入器
 */
class RemoteDataImporter() {
    fun import(bedNum: String, inpNum: String): Boolean {
        var ret = false
        // With no Config row a default Config is used. The !! on url and account then throw if
        // those fields are null, while a null password becomes an empty string.
        val config = DBConnector.query(Config::class, "select * from Config limit 1").firstOrNull() ?: Config()
        val reader = MysqlReader(config.RemoteDBUrl!!, config.RemoteDBAccount!!, config.RemoteDBPassword ?: "")
        val data = reader.query("select * from v_ShuYeBaoJing where bed_name=? or inp_no=?", bedNum, inpNum)
        if (data.rows.size > 0) {
            val pa = data.row(0)
            // Runs before the patient write, whatever that write's outcome. A count above 0 means
            // a bed with that number existed.
            val bedUpdated = DBConnector.execute(ExecutorMode.UPDATE, "update bed set InPatientNum=? where number=?", pa[Column.inp_no.name],
                pa[Column.bed_name.name]
            ) > 0
            // The count is compared as text, so any numeric type for cnt works. A null row gives
            // "null", which is not "0", so it takes the update path.
            ret = if (DBConnector.queryOne("select count(*) cnt from patient where InPatientNum=?", pa[Column.inp_no.name])
                ?.get("cnt").toString() != "0") update(pa) else insert(pa)
            // import returns true only when the patient write and the bed update both affected
            // rows.
            if (ret) {
                ret = bedUpdated
            }
        }
        return ret
    }

    private fun insert(pa: HashMap<String, Any?>): Boolean {
        // Guid is the first 8 hex characters of a random UUID with its dashes removed.
        val patientGuid = UUID.randomUUID().toString().replace("-", "").substring(0, 8)
        return DBConnector.execute(
            ExecutorMode.INSERT, """insert into patient(Guid, Name, InPatientNum, Birthday, 
            Age, Gender, InPatientDate, OutPatientDate, 
            ServeLevel, DrugAllergy, FoodType, BodyTemperature, 
            Situation, Doctor, Nurse, Medicine) 
            values(?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?) """,
            patientGuid, pa[Column.patient_name.name], pa[Column.inp_no.name],
            pa[Column.birthday.name], getFloat(pa[Column.nianling.name]?.toString()), getGender(
                pa[Column.sex.name].toString()
            ), pa[Column.in_time.name], pa[Column.out_time.name],
            getServeLevel(pa[Column.nurse_level.name].toString()),
            pa[Column.yaowuguomin.name], pa[Column.yinshi.name], getFloat(pa[Column.tiwen.name]?.toString()),
            pa[Column.zhuangkuang.name], pa[Column.doctor.name], pa[Column.nurse.name],
            pa[Column.yaoye.name]
        ) > 0
    }

    /**
     * Checks run in order and the first match wins: "二级" gives 2, and text holding both 一 and 三
     * gives 1. A missing column arrives as the text "null" and gives 0.
     */
    private fun getServeLevel(str: String): Int {
        return when {
            str.contains('一') -> 1
            str.contains('二') -> 2
            str.contains('三') -> 3
            str.contains('四') -> 4
            else -> 0
        }
    }

    private fun getFloat(str: String?): Float? {
        // A null column gives null. Non-numeric text throws NumberFormatException.
        return if (str.isNullOrEmpty()) null else str.toFloat()
    }

    /**
     * Only an exact match counts. Any other value, including "null" from a missing column, stores
     * null.
     */
    private fun getGender(str: String): Int? {
        return when(str) {
            "男"-> 0
            "女"-> 1
            else -> null
        }
    }

    /**
     * inp_no is the last argument because it fills the WHERE placeholder. Guid is not changed by
     * an update.
     */
    private fun update(pa: HashMap<String, Any?>): Boolean {
        return DBConnector.execute(
            ExecutorMode.UPDATE, """update patient set Name=?, Birthday=?, Age=?, Gender=?, 
            InPatientDate=?, OutPatientDate=?, ServeLevel=?, DrugAllergy=?, 
            FoodType=?, BodyTemperature=?, Situation=?, Doctor=?, 
            Nurse=?, Medicine=? where InPatientNum=? """,
            pa[Column.patient_name.name], pa[Column.birthday.name],
            getFloat(pa[Column.nianling.name]?.toString()), getGender(
                pa[Column.sex.name].toString()
            ), pa[Column.in_time.name], pa[Column.out_time.name],
            getServeLevel(pa[Column.nurse_level.name].toString()),
            pa[Column.yaowuguomin.name], pa[Column.yinshi.name], getFloat(pa[Column.tiwen.name]?.toString()),
            pa[Column.zhuangkuang.name], pa[Column.doctor.name], pa[Column.nurse.name],
            pa[Column.yaoye.name], pa[Column.inp_no.name]
        ) > 0
    }

    /**
     * The entries must match the remote view's column names exactly, because .name is used as the
     * row key.
     */
    private enum class Column {
        patient_name, inp_no, patient_id, birthday, nianling,
        sex, in_time, out_time, nurse_level, yaowuguomin,
        yinshi, tiwen, zhuangkuang, doctor, nurse, yaoye,
        deptName, bed_name
    }
}
