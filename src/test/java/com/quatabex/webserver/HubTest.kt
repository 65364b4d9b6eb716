/*
 * Drives the pump-hub features end to end with ShadowHubConnection and a UsbHubStandIn holding
 * pumps 1, 2 and 3, which report every 100 ms. connect logs in, configures three beds, attaches
 * the hub with permission and waits for its Device rows. Requests then go through the web
 * endpoints, and outcomes are read from the hub's received packets, from pump state and from the
 * database. session wraps requests that start a setting session, and like unplug it waits until
 * DataSender stops sending.
 */
package com.quatabex.webserver

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quabenex.device.uart.ReaderThread
import com.quabenex.device.uart.UsbDeviceController
import com.quabenex.device.uart.UsbDeviceInfo
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.UPRHubConnector
import com.quatabex.webserver.device.enums.CommandEnum
import com.quatabex.webserver.hub.ShadowHubConnection
import com.quatabex.webserver.hub.UsbHubStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Everything that talks to the pump hub, through the hub stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHubConnection::class])
class HubTest : WebTestSupport() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val hub = UsbHubStandIn(listOf(1, 2, 3), reportEveryMillis = 100)

    @After
    fun unplug() {
        waitFor(10000) { !DataSender.sending }      // a setting session ends before the hub goes
        UPRHubConnector.disconnect()
        hub.detach(app)
    }

    /**
     * Counts 5-byte packets with function 0x99, the packet that ends a setting session.
     */
    private fun finishes() = hub.received.count { it.size == 5 && it[3] == 0x99.toByte() }

    /** Runs a request that starts a setting session and waits until that session has ended. */
    private fun session(request: () -> Reply): Reply {
        val before = finishes()
        // Waits up to 10 s for one more finish than before, then up to 2 s for DataSender to stop;
        // && skips the second wait when the first fails.
        return request().also { assertTrue(waitFor(10000) { finishes() > before } && waitFor(2000) { !DataSender.sending }) }
    }

    private fun ok(reply: Reply): JSONObject = JSON.parseObject(reply.body).also { assertTrue(reply.body, it.getBoolean("succeed")) }
    private fun refused(reply: Reply): String = JSON.parseObject(reply.body).also { assertFalse(reply.body, it.getBoolean("succeed")) }.getString("message")
    private fun device(pump: Int, column: String) = DBConnector.queryOne("select $column from Device where Pump_ID=?", pump)?.get(column)

    /**
     * Requires exactly one connection from tryConnectUsb and one Device row for each of the three
     * pumps before returning.
     */
    private fun connect(beds: Int = 3) {
        login()
        ok(post("/SystemConfig/Set", """{"TotalBeds":$beds,"TotalDevices":3,"AutoFillBedNumber":1}"""))
        hub.attach(app, true)
        assertEquals(1, UsbConnectionManager(app).tryConnectUsb())
        assertTrue(UPRHubConnector.available())
        assertTrue(waitFor { DBConnector.queryOne("select count(*) cnt from Device")!!["cnt"] == 3 })
    }

    private fun bedPumps() = DBConnector.query("select Pump_ID from Bed order by Number").maps().map { it["Pump_ID"] }

    @Test
    fun reportsBecomeDeviceRowsAndAreAnswered() {
        connect()
        assertTrue(hub.lineSettings.isNotEmpty())
        assertTrue(waitFor { bedPumps() == listOf(1, 2, 3) })      // each pump's bed is filled after its row
        hub.pumps.getValue(2).amountDropped = 77
        // A changed pump value reaches the Device row through a later report.
        assertTrue(waitFor { device(2, "AmountDropped") == 77 })
        // Each report is answered with FD DD, the pump, CC and a checksum, which is built here by
        // XOR.
        assertTrue(hub.received.any { it.contentEquals(byteArrayOf(0xFD.toByte(), 0xDD.toByte(), 2, 0xCC.toByte(), (0xFD xor 0xDD xor 2 xor 0xCC).toByte())) })
        assertEquals(true, ok(get("/Tools/HubIsAvailable")).getBoolean("data"))
        assertEquals(listOf(1, 2, 3), ok(get("/Home/Beds?Threshold=20&Row=1&Column=3")).getJSONArray("data").map { (it as JSONObject).getIntValue("PumpID") })
        assertEquals(3, ok(get("/Bed/ReadDevice?PumpID=3")).getJSONObject("data").getIntValue("Number"))
    }

    @Test
    fun permissionAnswerConnectsAndDetachDisconnects() {
        val readers = { Thread.getAllStackTraces().keys.count { it is ReaderThread && it.isAlive } }
        val before = readers()
        // Opened before the hub is attached, the controller stays unavailable and starts no
        // reader; close is still called on it.
        val unplugged = UsbDeviceController(app.getSystemService(UsbManager::class.java), hub.device, 115200, null, 100, 100)
        assertFalse(unplugged.available())
        assertEquals(before, readers())                 // the claim failed: no reader is started
        unplugged.close()

        hub.attach(app, false)
        UsbDeviceInfo(hub.device).run { assertEquals(listOf(6790, 29987, 1), listOf(vendorId, productId, interfaceCount)); assertEquals("HUB0001", serialNumber) }
        val manager = UsbConnectionManager(app)
        assertEquals(1, manager.tryConnectUsb())
        assertEquals(1, manager.tryConnectUsb())
        // Two calls return 1 each but register only one UsbBroadcastReceiver.
        assertEquals(1, shadowOf(app).registeredReceivers.count { it.broadcastReceiver is UsbBroadcastReceiver })
        assertFalse(UPRHubConnector.available())
        // The main looper is idled so that the receiver handles the broadcast before the next
        // assertion.
        val answer = { granted: Boolean ->
            hub.attach(app, granted)                     // the system records the answer before it reports it
            app.sendBroadcast(Intent(UsbConnectionManager.ACTION_USB_REQUEST_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, hub.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(true)
        assertTrue(UPRHubConnector.available())
        // A refusal after a grant disconnects, and a later grant connects again.
        answer(false)
        assertFalse(UPRHubConnector.available())
        answer(true)
        assertTrue(UPRHubConnector.available())
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, hub.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UPRHubConnector.available())
    }

    @Test
    fun startStopChangeWhatTheHubReports() {
        connect()
        ok(session { post("/Bed/StartDevice?PumpID=2") })
        // Start and stop reach the pump and come back in its reports as status 0x11 and 0x55, with
        // PauseTime set on stop.
        assertTrue(waitFor { device(2, "Status") == 0x11 })
        ok(session { post("/Bed/StopDevice?PumpID=2") })
        assertTrue(waitFor { device(2, "Status") == 0x55 })
        assertTrue(device(2, "PauseTime") != null)
    }

    @Test
    fun setDeviceRunsTheHandshakeToFinished() {
        connect()
        // In mode 0 the flow follows from the drop rate: SpeedDrop 50 gives SpeedFlow 150, three
        // times as much.
        ok(session { post("/Bed/SetDevice", """{"PumpID":1,"SpeedMode":"0","SpeedDrop":50,"AmountInitial":250,"HeatLevel":3}""") })
        val pump = hub.pumps.getValue(1)
        assertEquals(listOf(150, 50, 250, 3), listOf(pump.speedFlow, pump.speedDrop, pump.amountInitial, pump.heatLevel))
        // finish-and-restore went out once, after the hub confirmed the setting: no timeout
        val finish = hub.received.indexOfFirst { it.size == 5 && it[3] == 0x99.toByte() }
        // The setting packet, with function FE and longer than 5 bytes, must come before the
        // finish.
        assertTrue(hub.received.indexOfFirst { it.size > 5 && it[3] == 0xFE.toByte() } in 0 until finish)
        assertEquals(1, hub.received.count { it.size == 5 && it[3] == 0x99.toByte() })
        assertEquals(listOf(150, 50, 250, 3), listOf("SpeedFlow", "SpeedDrop", "AmountInitial", "HeatLevel").map { device(1, it) })

        ok(session { post("/Bed/SetDevice", """{"PumpID":3,"SpeedMode":"1","SpeedFlow":90}""") })
        // In mode 1 the drop rate follows from the flow: SpeedFlow 90 gives SpeedDrop 30.
        assertEquals(listOf(90, 30), listOf(hub.pumps.getValue(3).speedFlow, hub.pumps.getValue(3).speedDrop))
        // A missing PumpID or PumpID 0 is refused with a message naming PumpID.
        assertTrue(refused(post("/Bed/SetDevice", """{"SpeedMode":"1","SpeedFlow":90}""")).contains("PumpID"))
        assertTrue(refused(post("/Bed/SetDevice", """{"PumpID":0}""")).contains("PumpID"))
    }

    @Test
    fun scanAndCapacityReachTheHub() {
        login()
        assertTrue(refused(post("/SystemConfig/ScanAllDevices")).contains("Hub"))
        connect()
        val before = hub.received.size
        ok(post("/SystemConfig/ScanAllDevices"))
        // The scan sends the packet that validate later names GET_ALL, addressed to pump FF.
        assertTrue(hub.received.drop(before).any { it.contentEquals(byteArrayOf(0xFD.toByte(), 0xDD.toByte(), 0xFF.toByte(), 0xE1.toByte(), 0x3E)) })
        // Lowering TotalDevices to 2 runs a setting session and sets the hub's capacity to 2.
        ok(session { post("/SystemConfig/Set", """{"TotalBeds":3,"TotalDevices":2,"AutoFillBedNumber":1}""") })
        assertEquals(2, hub.capacity)
    }

    @Test
    fun validateAndSendData() {
        login()
        // The checksum FD^DD^FF^E1 = 3E is what makes this GET_ALL; a 3F checksum or a wrong
        // header gives NONE.
        assertEquals("GET_ALL", ok(post("/Tools/validate?Hex=FDDDFFE13E")).getString("data"))
        assertEquals("START", ok(post("/Tools/validate?Hex=FEEE02EA11E9")).getString("data"))
        assertEquals("NONE", ok(post("/Tools/validate?Hex=FDDDFFE13F")).getString("data"))
        assertEquals("NONE", ok(post("/Tools/validate?Hex=ABCDFFE13E")).getString("data"))
        // sendData returns false while no hub is connected. Once connected, FD DD 02 EA C8,
        // carrying the EA function that START also sends, drives pump 2 to status 0x11.
        assertEquals(false, ok(post("/Tools/sendData?hex=FDDD02EAC8")).getBoolean("data"))
        connect()
        assertEquals(true, ok(post("/Tools/sendData?hex=FDDD02EAC8")).getBoolean("data"))
        assertTrue(waitFor { hub.pumps.getValue(2).status == 0x11 })
    }

    @Test
    fun wardOverviewAnswersFromReports() {
        // Pump states are set before connecting, so the very first reports carry them.
        hub.pumps.getValue(1).status = 0x55
        hub.pumps.getValue(2).errorCode = 0x72
        hub.pumps.getValue(3).apply { status = 0x11; amountDropped = 490 }
        connect()
        // Waits until pump 3's value of 490 is stored, so the overview endpoints see all three
        // reports.
        assertTrue(waitFor { device(3, "AmountDropped") as Int >= 490 })
        assertEquals(listOf("Stop=1", "Error=2"), ok(get("/Home/Cautions")).getJSONArray("data").toList())
        assertEquals(3, ok(get("/Home/Summaries")).getJSONObject("data").getIntValue("OnlineAmount"))
        assertEquals(listOf(3), ok(get("/Home/Ending?Threshold=20")).getJSONArray("data").map { (it as JSONObject).getIntValue("Number") })
        assertEquals(listOf(2, 3), ok(get("/Home/CautionBeds?Threshold=20")).getJSONArray("data").map { (it as JSONObject).getIntValue("Number") }.sorted())
        // Removing bed 3's pump makes pump 3 the only unbound device.
        DBConnector.execute("update Bed set Pump_ID=null where Number=3")
        assertEquals(listOf(3), ok(get("/Home/UnboundDevices")).getJSONArray("data").map { (it as JSONObject).getIntValue("PumpID") })
    }

    @Test
    fun handshakeThroughIdleTimesOutWithoutSettingAnswer() {
        // A hub with no pumps never answers a setting packet.
        val idleHub = UsbHubStandIn(emptyList(), reportEveryMillis = 100)
        idleHub.attach(app, true)
        assertEquals(1, UsbConnectionManager(app).tryConnectUsb())
        // START to pump 5 is accepted although no pump 5 exists.
        assertTrue(UPRHubConnector.instance!!.command(5, CommandEnum.START))
        val start = System.currentTimeMillis()
        assertTrue(waitFor(12000) { idleHub.received.any { it[3] == 0x99.toByte() } })
        assertTrue(System.currentTimeMillis() - start >= 7000)     // only the timeout ends it
        val functions = idleHub.received.map { it[3].toInt() and 0xFF }
        // Among these three functions the order is 7E, EA, 99, and each is sent once.
        assertEquals(listOf(0x7E, 0xEA, 0x99), functions.filter { it in listOf(0x7E, 0xEA, 0x99) })
        assertTrue(waitFor { !DataSender.sending })
        // This hub is not the one held in the hub field, so the test disconnects and detaches it
        // itself.
        UPRHubConnector.disconnect()
        idleHub.detach(app)
    }
}
