/*
 * Checks CoreService through the screen and over HTTP, using the activity, service and request
 * helpers of WebTestSupport. The start report reaches MainActivity, and the version endpoint
 * answers. A foreign Host header and a POST before login are both refused. The log endpoint
 * returns what ExceptionTracer wrote, and destroying the service stops both servers.
 */
package com.quatabex.webserver

import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.quabenex.framework.ExceptionTracer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreServiceTest : WebTestSupport() {

    @Test
    fun servesVersionAndReportsStartToScreen() {
        assertEquals(activity.getString(R.string.service_running), activity.findViewById<TextView>(R.id.txtState).text.toString())
        // The start message names the loopback address the server listens on.
        assertTrue(activity.findViewById<TextView>(R.id.txtMessage).text.contains("127.0.0.1"))
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        val reply = get("/Tools/ServerVersion")
        assertEquals(200, reply.status)
        val json = JSON.parseObject(reply.body)
        // Replies wrap their value as succeed, code and data in a JSON body.
        assertEquals(true, json.getBoolean("succeed"))
        assertEquals(200, json.getIntValue("code"))
        assertEquals(BuildConfig.VERSION_NAME, json.getString("data"))
    }

    @Test
    fun wrongHostIsRefused() {
        // This Host header alone turns the reply into a 401 with succeed false.
        val reply = request("GET", "/Tools/ServerVersion", host = "example.org:8080")
        assertEquals(401, reply.status)
        val json = JSON.parseObject(reply.body)
        assertFalse(json.getBoolean("succeed"))
        assertEquals(401, json.getIntValue("code"))
    }

    @Test
    fun postWithoutLoginIsRefused() {
        val reply = post("/Login/Logout")
        assertEquals(401, reply.status)
        assertEquals(401, JSON.parseObject(reply.body).getIntValue("code"))
    }

    @Test
    fun logIsReadBack() {
        ExceptionTracer.output("CoreServiceTest", "marker line 4711", 'i')
        val reply = get("/Tools/log")
        assertTrue(JSON.parseObject(reply.body).getString("data").contains("marker line 4711"))
    }

    @Test
    fun destroyStopsServers() {
        assertTrue(CoreService.server!!.isRunning && CoreService.loopbackServer!!.isRunning)
        service.destroy()
        destroyed = true
        val stopped = activity.getString(R.string.service_stopped)
        val state = { activity.findViewById<TextView>(R.id.txtState).text.toString() }
        // Stopping is not immediate, so this waits until both servers have stopped and the screen
        // reads stopped.
        waitFor { !CoreService.server!!.isRunning && !CoreService.loopbackServer!!.isRunning && state() == stopped }
        assertFalse(CoreService.server!!.isRunning || CoreService.loopbackServer!!.isRunning)
        assertEquals(stopped, state())
    }
}
