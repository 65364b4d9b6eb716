/*
 * Loads hospital.sql into a local MySQL-protocol server before each test, logs in and points the
 * remote-database settings at db_his. Bed endpoint replies are then checked against the local Bed
 * and Patient rows read through DBConnector. The cases are lookup by bed and by inpatient number,
 * updating an existing patient, a missing hospital row, an unreachable server, and the debug
 * endpoint.
 */
package com.quatabex.webserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quatabex.webserver.controller.ToolsController
import com.quatabex.webserver.database.DBConnector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.sql.DriverManager

/** Hospital import through RemoteDataImporter and MysqlReader against this machine's MariaDB. */
@RunWith(RobolectricTestRunner::class)
class HospitalImportTest : WebTestSupport() {

    /**
     * useUnicode and characterEncoding=utf8 let the non-ASCII names in the hospital rows come back
     * intact.
     */
    private val url = "jdbc:mysql://127.0.0.1:3306/db_his?useSSL=false&useUnicode=true&characterEncoding=utf8"

    @Before
    fun hospitalData() {
        Class.forName("com.mysql.jdbc.Driver")
        // This URL names no database, so the script's statements must name or create db_his
        // themselves.
        DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false&useUnicode=true&characterEncoding=utf8", "root", "").use { conn ->
            val script = javaClass.classLoader!!.getResource("hospital.sql")!!.readText()
            // Statements are split at every semicolon, and pieces left empty, such as the one
            // after the last semicolon, are skipped.
            script.split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { conn.createStatement().execute(it) }
        }
        login()
        configure(url)
    }

    private fun configure(remote: String) {
        val reply = post("/SystemConfig/Set", """{"TotalBeds":6,"TotalDevices":8,"RemoteDBUrl":"$remote","RemoteDBAccount":"developer","RemoteDBPassword":"<password>"}""")
        assertTrue(reply.body, JSON.parseObject(reply.body).getBoolean("succeed"))
    }

    /**
     * Fails with the raw body as the message unless succeed is true, then returns the data object.
     */
    private fun data(reply: Reply): JSONObject =
        JSON.parseObject(reply.body).also { assertTrue(reply.body, it.getBoolean("succeed")) }.getJSONObject("data")

    @Test
    fun readPatientByBedImportsIt() {
        val patient = data(post("/Bed/ReadPatient", """{"Number":"2"}"""))
        assertEquals("孙七", patient.getString("Name"))
        assertEquals("ZY100", patient.getString("InPatientNum"))
        assertEquals(1, patient.getIntValue("Gender"))
        assertEquals(2, patient.getIntValue("ServeLevel"))
        assertEquals(66f, patient.getFloatValue("Age"))
        assertEquals(36.8f, patient.getFloatValue("BodyTemperature"))
        // Reading bed 2 also writes the patient's InPatientNum onto that Bed row.
        assertEquals("ZY100", DBConnector.queryOne("select InPatientNum from Bed where Number=2")!!["InPatientNum"])
    }

    @Test
    fun readPatientByInpatientNumber() {
        val patient = data(post("/Bed/ReadPatient", """{"InPatientNum":"ZY200"}"""))
        assertEquals("钱八", patient.getString("Name"))
        assertEquals(0, patient.getIntValue("Gender"))
        assertEquals(1, patient.getIntValue("ServeLevel"))
        assertNull(patient.get("Age"))                   // null in the hospital's row
        // No bed number was sent, yet the patient ends up on bed 5.
        assertEquals("ZY200", DBConnector.queryOne("select InPatientNum from Bed where Number=5")!!["InPatientNum"])
    }

    @Test
    fun readOneBedRefreshesAndUpdatesExisting() {
        DBConnector.execute("insert into Patient(Guid, Name, InPatientNum, ServeLevel) values('g', '旧名', 'ZY100', 4)")
        val bed = data(post("/Bed/ReadOneBed?Number=2"))
        assertEquals("孙七", bed.getString("Name"))
        assertEquals("女", bed.getString("GenderName"))
        // The earlier local row is updated in place: there is still one row for ZY100, and its
        // ServeLevel 4 has been replaced by 2.
        assertEquals(1, DBConnector.queryOne("select count(*) cnt from Patient where InPatientNum='ZY100'")!!["cnt"])
        assertEquals(2, DBConnector.queryOne("select ServeLevel from Patient where InPatientNum='ZY100'")!!["ServeLevel"])
    }

    @Test
    fun noMatchingRowLeavesLocalData() {
        val message = JSON.parseObject(post("/Bed/ReadPatient", """{"Number":"4"}""").body)
        assertFalse(message.getBoolean("succeed"))
        assertTrue(message.getString("message").contains("不存在"))
        // Bed 4 has no hospital row, so the read fails and the bed keeps no InPatientNum.
        assertNull(data(post("/Bed/ReadOneBed?Number=4")).getString("InPatientNum"))
    }

    @Test
    fun serverDownStillAnswersLocalData() {
        // Port 1 with a 500 ms connect timeout makes the remote read fail quickly.
        configure("jdbc:mysql://127.0.0.1:1/db_his?useSSL=false&connectTimeout=500")
        val missing = JSON.parseObject(post("/Bed/ReadPatient", """{"Number":"2"}""").body)
        assertTrue(missing.getString("message").contains("读取远程数据失败"))
        DBConnector.execute("insert into Patient(Guid, Name, InPatientNum) values('g', '本地', 'ZY9')")
        DBConnector.execute("update Bed set InPatientNum='ZY9' where Number=3")
        // A patient bound locally to bed 3 is still returned by both endpoints while the remote
        // read fails.
        assertEquals("本地", data(post("/Bed/ReadPatient", """{"Number":"3"}""")).getString("Name"))
        assertEquals("本地", data(post("/Bed/ReadOneBed?Number=3")).getString("Name"))
    }

    @Test
    fun debugReadsTheHospitalView() {
        // The debug endpoint takes its database URL from this system property and answers with
        // column names and rows; the view holds two rows.
        System.setProperty(ToolsController.DEBUG_DB_URL, url)
        val table = data(get("/Tools/debug"))
        assertTrue(table.getJSONArray("columnNames").contains("inp_no"))
        assertEquals(2, table.getJSONArray("rows").size)
    }
}
