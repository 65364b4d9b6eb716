/*
 * Drives the HTTP API of a running CoreService end to end: each test logs in through
 * WebTestSupport, sends raw HTTP requests and checks the JSON reply, often together with the
 * SQLite rows read straight through DBConnector. Every reply uses one envelope, with a succeed
 * flag, a message and a data payload, and a refusal comes as status 500. Tests seed state by
 * inserting Device rows and posting ward totals before they call the endpoints that read that
 * state, so the order of calls inside each test matters.
 */
package com.quatabex.webserver

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quatabex.webserver.database.DBConnector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder

/** The web API over SQLite, through HTTP on a running CoreService. */
@RunWith(RobolectricTestRunner::class)
class WebApiTest : WebTestSupport() {

    /**
     * Every helper below parses the body here with fastjson, so a body that is not JSON fails the
     * test at this point.
     */
    private fun json(reply: Reply): JSONObject = JSON.parseObject(reply.body)
    /**
     * The body is passed as the assertion message, so a failing check prints the server's own
     * reply; the parsed object is returned so callers can read data from it.
     */
    private fun ok(reply: Reply): JSONObject = json(reply).also { assertTrue(reply.body, it.getBoolean("succeed")) }
    /**
     * A refusal must be both status 500 and succeed false; the message is returned so tests can
     * check which field or condition it names.
     */
    private fun refused(reply: Reply): String =
        json(reply).also { assertEquals(reply.body, 500, reply.status); assertFalse(it.getBoolean("succeed")) }.getString("message")

    /**
     * TotalDevices defaults to 8, which is why wardOverview expects a TotalAmount of 8 with only
     * four pumps present.
     */
    private fun setBeds(beds: Int, pumps: Int = 8) =
        ok(post("/SystemConfig/Set", """{"DepartmentName":"内科","TotalBeds":$beds,"TotalDevices":$pumps,"AutoFillBedNumber":1}"""))

    /**
     * Writes a Device row straight into SQLite with no hub involved; ID and Pump_ID get the same
     * value, and drop speed and mode are fixed. The default status 0x11 is the value UsbHubStandIn
     * names WORKING, and 0x70 is the error code under which it still counts drops.
     */
    private fun addPump(pumpID: Int, status: Int = 0x11, error: Int = 0x70, initial: Int = 500, dropped: Int = 100) =
        DBConnector.execute("insert into Device(ID, Pump_ID, Status, ErrorCode, AmountInitial, AmountDropped, SpeedDrop, Mode) values(?,?,?,?,?,?,40,49)",
            pumpID, pumpID, status, error, initial, dropped)

    @Test
    fun accounts() {
        // A made-up device and activation code are refused with a non-empty message, and Check
        // answers succeed with data false before any login.
        assertTrue(refused(get("/Login/Register?DeviceCode=ABCDEF01&ActivationCode=00000000")).isNotEmpty())
        assertEquals(false, ok(get("/Login/Check")).getBoolean("data"))
        refused(get("/Login/Login?Account=nobody&Password=x&Expiry=60"))

        // The server's Set-Cookie for QuatabexClient lands in the shared jar and is sent with
        // every later request.
        login("nurse", "secret")
        assertTrue(cookies.containsKey("QuatabexClient"))
        assertEquals(true, ok(get("/Login/Check")).getBoolean("data"))
        assertEquals("nurse", ok(get("/Login/GetCurrentUser")).getJSONObject("data").getString("Account"))
        val one = ok(request("POST", "/Login/GetOneUser", """{"Account":"nurse"}""")).getJSONObject("data")
        // The role name 管理员 (administrator) follows from login() inserting the user with Role_ID
        // 1.
        assertEquals("管理员", one.getString("RoleName"))
        // Only nurse is listed, so no other User row exists at this point of the test.
        assertEquals(listOf("nurse"), ok(get("/Login/GetUserList")).getJSONArray("data").map { (it as JSONObject).getString("Account") })

        // The same cookies under another Host header get 401 instead of the usual 500 refusal,
        // even though the socket still goes to 127.0.0.1.
        assertEquals(401, request("GET", "/Login/Check", host = "mylocalhost:8080").status)   // another host name
        ok(post("/Login/Logout"))
        // Clearing the jar after logout makes the next Check carry neither a session cookie nor
        // the client cookie.
        cookies.clear()
        assertEquals(false, ok(get("/Login/Check")).getBoolean("data"))
    }

    @Test
    fun cookieLoginRestoresSession() {
        cookies["ASESSIONID"] = "kept"
        login("nurse", "secret")
        assertNotEquals("kept", cookies["ASESSIONID"])         // each login starts a session of its own
        val client = cookies.getValue("QuatabexClient")
        assertFalse(URLDecoder.decode(client, "UTF-8").contains("ecret"))   // the password stays out of the cookie
        // Only the client cookie is put back, with no ASESSIONID, so the true result below can
        // only come from QuatabexClient restoring the login.
        cookies.clear()
        cookies["QuatabexClient"] = client
        assertEquals(true, ok(get("/Login/Check")).getBoolean("data"))
    }

    @Test
    fun settingsFollowTotals() {
        login()
        setBeds(4)
        var config = ok(get("/SystemConfig/Get")).getJSONObject("data")
        assertEquals(4, config.getIntValue("TotalBeds"))
        // Get echoes the totals just set, and ServerVersion comes from the app's BuildConfig
        // rather than from the database.
        assertEquals(BuildConfig.VERSION_NAME, config.getString("ServerVersion"))
        assertEquals(4, DBConnector.queryOne("select count(*) cnt from Bed")!!["cnt"])

        (1..6).forEach { addPump(it) }
        // Six Device rows and four beds exist before the totals shrink to 2 beds and 3 devices, so
        // Set trims both tables down to the new totals.
        setBeds(2, 3)
        assertEquals(2, DBConnector.queryOne("select count(*) cnt from Bed")!!["cnt"])
        assertEquals(3, DBConnector.queryOne("select count(*) cnt from Device")!!["cnt"])
        // Both bodies are refused; they differ from accepted ones in TotalDevices, 0 and 300, and
        // in leaving out the other fields.
        refused(post("/SystemConfig/Set", """{"TotalBeds":2,"TotalDevices":0}"""))
        refused(post("/SystemConfig/Set", """{"TotalBeds":2,"TotalDevices":300}"""))
    }

    @Test
    fun userSettings() {
        login()
        // One Set writes Settings to a Settings cookie and to the user's row, and stores Notice
        // where /Home/Notice also reads it.
        val set = ok(post("/UserSettings/Set", """{"Notice":"查房 9:00","TodayLeave":"张三","TomorrowLeave":"","Settings":"dark"}"""))
        assertEquals("dark", cookies["Settings"])
        val got = ok(get("/UserSettings/Get")).getJSONObject("data")
        assertEquals("查房 9:00", got.getString("Notice"))
        assertEquals("dark", DBConnector.queryOne("select Settings from User where Account='nurse'")!!["Settings"])
        assertEquals("查房 9:00", ok(get("/Home/Notice")).getJSONObject("data").getString("Notice"))
        assertTrue(set.getJSONObject("data") != null)

        // The row ID is spliced into the JSON as a bare number; ID 999 matches no user and is
        // refused.
        val id = DBConnector.queryOne("select ID from User where Account='nurse'")!!["ID"]
        ok(post("/UserSettings/UpdateBedRange", """{"ID":$id,"BedRange":"1-10"}"""))
        assertEquals("1-10", DBConnector.queryOne("select BedRange from User where ID=?", id)!!["BedRange"])
        refused(post("/UserSettings/UpdateBedRange", """{"ID":999,"BedRange":"1-10"}"""))
    }

    @Test
    fun bedsAndPatients() {
        login()
        setBeds(3)
        // Pump 7 exists only as a Device row, so ReadDevice finds it before any bed holds it.
        addPump(7)
        assertEquals(7, ok(get("/Bed/ReadDevice?PumpID=7")).getJSONObject("data").getIntValue("PumpID"))
        assertEquals(7, ok(post("/Bed/BindDevice?Number=2&PumpID=7")).getJSONObject("data").getIntValue("PumpID"))
        // After binding, ReadDevice also reports bed Number 2, so the link is visible from the
        // device side too.
        assertEquals(2, ok(get("/Bed/ReadDevice?PumpID=7")).getJSONObject("data").getIntValue("Number"))
        assertNull(ok(post("/Bed/RemoveDevice?Number=2")).getJSONObject("data").get("PumpID"))
        // Only 3 beds exist after setBeds(3), so bed 99 is refused.
        refused(post("/Bed/BindDevice?Number=99&PumpID=7"))

        // A body without an ID creates a patient; Gender 1 comes back from GetOne as GenderName 女.
        ok(post("/Bed/SavePatient", """{"Number":2,"Name":"王五","InPatientNum":"ZY001","Gender":1,"Age":61}"""))
        var bed = ok(get("/Bed/GetOne?Number=2")).getJSONObject("data")
        assertEquals("王五", bed.getString("Name"))
        assertEquals("女", bed.getString("GenderName"))
        // A second bed may not take an InPatientNum that is already in use (message has 已存在,
        // already exists), and an empty one is refused with a message naming 住院号 (inpatient
        // number).
        assertTrue(refused(post("/Bed/SavePatient", """{"Number":3,"Name":"x","InPatientNum":"ZY001"}""")).contains("已存在"))
        assertTrue(refused(post("/Bed/SavePatient", """{"Number":3,"Name":"x","InPatientNum":""}""")).contains("住院号"))
        val id = bed.getIntValue("PatientID")
        // With an ID the call updates the record. The second update leaves out Age and Medicine,
        // yet the read-back still has 62 and 生理盐水, so omitted fields keep their stored values.
        ok(post("/Bed/SavePatient", """{"ID":$id,"Number":2,"Name":"王五","InPatientNum":"ZY001","Gender":1,"Age":62,"Medicine":"生理盐水"}"""))
        ok(post("/Bed/SavePatient", """{"ID":$id,"Number":2,"Name":"王五","InPatientNum":"ZY001","FoodType":"流食","Doctor":"李医生"}"""))
        // ReadPatient accepts Number as a string and can also look a patient up by InPatientNum
        // alone.
        val patient = ok(post("/Bed/ReadPatient", """{"Number":"2"}""")).getJSONObject("data")
        assertEquals(62f, patient.getFloatValue("Age"))
        assertEquals("生理盐水", patient.getString("Medicine"))
        assertEquals("李医生", patient.getString("Doctor"))
        assertEquals("ZY001", ok(post("/Bed/ReadPatient", """{"InPatientNum":"ZY001"}""")).getJSONObject("data").getString("InPatientNum"))
        assertEquals("王五", ok(post("/Bed/ReadOneBed?Number=2")).getJSONObject("data").getString("Name"))

        // After removal the patient record still exists, because BindPatient then finds ZY001 and
        // places it on bed 3.
        assertNull(ok(post("/Bed/RemovePatient?Number=2")).getJSONObject("data").get("InPatientNum"))
        assertEquals("ZY001", ok(post("/Bed/BindPatient?Number=3&InPatientNum=ZY001")).getJSONObject("data").getString("InPatientNum"))
        // Bed 2 was emptied and no patient was ever saved on bed 1, so reading bed 1 is refused.
        refused(post("/Bed/ReadPatient", """{"Number":"1"}"""))
        // An empty POST body is refused with a message naming RequestBody, and a missing query
        // parameter is refused with a message naming that parameter.
        assertTrue(refused(request("POST", "/Bed/SavePatient", "")).contains("RequestBody"))
        assertTrue(refused(get("/Bed/GetOne")).contains("Number"))
    }

    @Test
    fun wardOverview() {
        login("admin", "admin")          // the code's simulator account: no hub needed
        setBeds(3)
        // Each pump differs from the addPump defaults in one field: 1 is stopped, 2 has another
        // error code, 3 has 500 - 490 = 10 left, and 4 is plain.
        addPump(1, status = 0x55)
        addPump(2, error = 0x72)
        addPump(3, initial = 500, dropped = 490)
        addPump(4)
        // Binds each bed to the pump whose number equals the bed's row ID, so beds 1-3 hold pumps
        // 1-3 and pump 4 stays unbound.
        DBConnector.execute("update Bed set Pump_ID = ID")
        assertEquals(listOf("Stop=1", "Error=2"), ok(get("/Home/Cautions")).getJSONArray("data").toList())
        val summary = ok(get("/Home/Summaries")).getJSONObject("data")
        // TotalAmount is setBeds' default of 8 devices, OnlineAmount the 4 Device rows, and
        // OfflineAmount 8 - 4 = 4.
        assertEquals(listOf(8, 4, 4), listOf("TotalAmount", "OnlineAmount", "OfflineAmount").map { summary.getIntValue(it) })
        // At threshold 20 only pump 3, with 500 - 490 = 10 left, qualifies; the others have 500 -
        // 100 = 400. So bed 3 is the only ending bed, with Remain 10.
        val ending = ok(get("/Home/Ending?Threshold=20")).getJSONArray("data")
        assertEquals(listOf(3), ending.map { (it as JSONObject).getIntValue("Number") })
        assertEquals(10, ending.getJSONObject(0).getIntValue("Remain"))
        // Row 1 and Column 3 ask for one row of three cells, which comes back as beds 1, 2 and 3
        // in number order.
        assertEquals(listOf(1, 2, 3), ok(get("/Home/Beds?Threshold=20&Row=1&Column=3")).getJSONArray("data").map { (it as JSONObject).getIntValue("Number") })
        assertEquals(listOf(4), ok(get("/Home/UnboundDevices")).getJSONArray("data").map { (it as JSONObject).getIntValue("PumpID") })
        // The order of the reply is not fixed, so the numbers are sorted before comparing. Beds 2
        // (error) and 3 (nearly empty) are listed, and bed 1 with its stopped pump is not.
        val caution = ok(get("/Home/CautionBeds?Threshold=20")).getJSONArray("data").map { (it as JSONObject).getIntValue("Number") }
        assertEquals(listOf(2, 3), caution.sorted())
        assertTrue(refused(get("/Home/Ending")).contains("Threshold"))
    }

    @Test
    fun wardOverviewWithoutHub() {
        login()
        setBeds(2)
        // Under the nurse account with no hub, Cautions is refused with 掉线 (offline). Ending is
        // empty, Beds still lists beds from the table, and UnboundDevices has null data rather
        // than an empty list.
        assertTrue(refused(get("/Home/Cautions")).contains("掉线"))
        assertEquals(0, ok(get("/Home/Ending?Threshold=20")).getJSONArray("data").size)
        assertEquals(listOf(1, 2), ok(get("/Home/Beds?Threshold=20&Row=1&Column=2")).getJSONArray("data").map { (it as JSONObject).getIntValue("Number") })
        assertNull(ok(get("/Home/UnboundDevices")).get("data"))
    }

    @Test
    fun infusionQuery() {
        login()
        setBeds(2)
        addPump(1)
        // DocID BA9 is what the PatientDocID filter of the query below matches on.
        ok(post("/Bed/SavePatient", """{"Number":1,"Name":"赵六","DocID":"BA9","InPatientNum":"ZY9","Gender":0,"Age":40}"""))
        DBConnector.execute("update Bed set Pump_ID=1 where Number=1")
        // LastDuration 3900 is 65 minutes, shown as 1小时5分 (1 hour 5 minutes); datetime() puts the
        // update time after the BeginTime used below.
        DBConnector.execute("update Device set LastUpdateTime=datetime(), LastDuration=3900 where Pump_ID=1")
        val rows = ok(post("/DataQuery/Query", """{"BeginTime":"2020-01-01","PatientDocID":"BA9"}""")).getJSONObject("data").getJSONArray("rows")
        assertEquals(1, rows.size)
        assertTrue(rows.getJSONArray(0).contains("赵六"))
        assertTrue(rows.getJSONArray(0).contains("1小时5分"))
        assertEquals(0, ok(post("/DataQuery/Query", """{"BeginTime":"2020-01-01","PatientDocID":"other"}""")).getJSONObject("data").getJSONArray("rows").size)
        // A BeginTime with slashes is refused with a message naming BeginTime, and a free word as
        // EndTime is refused with a message naming EndTime.
        assertTrue(refused(post("/DataQuery/Query", """{"BeginTime":"2020/01/01"}""")).contains("BeginTime"))
        assertTrue(refused(post("/DataQuery/Query", """{"EndTime":"tomorrow"}""")).contains("EndTime"))
    }

    @Test
    fun dbTools() {
        login()
        // DBExecute takes plain text holding several statements separated by semicolons and
        // returns 2 for the two inserts.
        assertEquals(2, ok(request("POST", "/Tools/DBExecute", "insert into Notice(Notice) values('a'); insert into Notice(Notice) values('b');", contentType = "text/plain")).getIntValue("data"))
        val table = ok(request("POST", "/Tools/DBQuery", "select Notice from Notice order by ID", contentType = "text/plain")).getJSONObject("data")
        assertEquals(listOf("Notice"), table.getJSONArray("columnNames").toList())
        // Three rows after two inserts means Notice already held one row before this test.
        assertEquals(3, table.getJSONArray("rows").size)
        refused(request("POST", "/Tools/DBQuery", "select * from NoSuchTable", contentType = "text/plain"))
        // 1700000000000 does not fit an Int, so this checks that wide integers come back as longs
        // and decimals as doubles without being cut down.
        val wide = ok(request("POST", "/Tools/DBQuery", "select 1700000000000 t, 1234567.89 r", contentType = "text/plain"))
            .getJSONObject("data").getJSONArray("rows").getJSONArray(0)
        assertEquals(listOf(1700000000000L, 1234567.89), listOf(wide.getLong(0), wide.getDouble(1)))
        // Both tools are refused for the nurse login with a message mentioning 模拟器 (simulator).
        assertTrue(refused(post("/Tools/writeLog?msg=hi")).contains("模拟器"))
        assertTrue(refused(post("/Tools/test?par=1")).contains("模拟器"))
    }
}
