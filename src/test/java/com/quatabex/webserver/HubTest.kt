package com.quatabex.webserver

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.quatabex.webserver.database.DBConnector
import com.quatabex.webserver.device.DataSender
import com.quatabex.webserver.device.UPRHubConnector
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

/** Every job that talks to the pump hub, through the hub stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHubConnection::class])
class HubTest : WebTestSupport() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val hub = UsbHubStandIn(listOf(1, 2, 3), reportEveryMillis = 100)

    @After
    fun unplug() {
        UPRHubConnector.disconnect()
        hub.detach(app)
        waitFor(10000) { !DataSender.sending }
    }

    private fun waitFor(millis: Long = 5000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    private fun ok(reply: Reply): JSONObject = JSON.parseObject(reply.body).also { assertTrue(reply.body, it.getBoolean("succeed")) }
    private fun refused(reply: Reply): String = JSON.parseObject(reply.body).also { assertFalse(reply.body, it.getBoolean("succeed")) }.getString("message")
    private fun device(pump: Int, column: String) = DBConnector.queryOne("select $column from Device where Pump_ID=?", pump)?.get(column)

    private fun connect(beds: Int = 3) {
        login()
        ok(post("/SystemConfig/Set", """{"TotalBeds":$beds,"TotalDevices":3,"AutoFillBedNumber":1}"""))
        hub.attach(app, true)
        assertEquals(1, UsbConnectionManager(app).tryConnectUsb())
        assertTrue(UPRHubConnector.available())
        assertTrue(waitFor { DBConnector.queryOne("select count(*) cnt from Device")!!["cnt"] == 3 })
    }

    @Test
    fun reportsBecomeDeviceRowsAndAreAnswered() {
        connect()
        assertTrue(hub.lineSettings.isNotEmpty())
        assertEquals(listOf(1, 2, 3), DBConnector.query("select Pump_ID from Bed order by Number").maps().map { it["Pump_ID"] })
        hub.pumps.getValue(2).amountDropped = 77
        assertTrue(waitFor { device(2, "AmountDropped") == 77 })
        assertTrue(hub.received.any { it.contentEquals(byteArrayOf(0xFD.toByte(), 0xDD.toByte(), 2, 0xCC.toByte(), (0xFD xor 0xDD xor 2 xor 0xCC).toByte())) })
        assertEquals(true, ok(get("/Tools/HubIsAvailable")).getBoolean("data"))
        assertEquals(listOf(1, 2, 3), ok(get("/Home/Beds?Threshold=20&Row=1&Column=3")).getJSONArray("data").map { (it as JSONObject).getIntValue("PumpID") })
        assertEquals(3, ok(get("/Bed/ReadDevice?PumpID=3")).getJSONObject("data").getIntValue("Number"))
    }

    @Test
    fun permissionAnswerConnectsAndDetachDisconnects() {
        hub.attach(app, false)
        assertEquals(1, UsbConnectionManager(app).tryConnectUsb())
        assertFalse(UPRHubConnector.available())
        val answer = { granted: Boolean ->
            app.sendBroadcast(Intent(UsbConnectionManager.ACTION_USB_REQUEST_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, hub.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            shadowOf(Looper.getMainLooper()).idle()
        }
        answer(true)
        assertTrue(UPRHubConnector.available())
        answer(false)
        assertFalse(UPRHubConnector.available())
        answer(true)
        assertTrue(UPRHubConnector.available())
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, hub.device))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(UPRHubConnector.available())
    }
}
