/*
 * Stand-in for the system's USB transfers to the hub: a Robolectric shadow of UsbDeviceConnection
 * that hands OUT bulk transfers to UsbHubStandIn, fills IN bulk transfers from it (waiting at most
 * the given timeout), answers the CH340 driver's control transfers through it, and claims and
 * releases interfaces. Robolectric's own shadow writes every bulk transfer out, whatever its
 * direction, so tests and the launcher register this one instead.
 */
package com.quatabex.webserver.hub

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowHubConnection {

    private var claimed: UsbInterface? = null
    private var closed = false

    private fun hub(): UsbHubStandIn? = if (closed) null else UsbHubStandIn.current

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        if (hub() == null) return false
        claimed = intf
        return true
    }

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean {
        val was = claimed == intf
        claimed = null
        return was
    }

    /**
     * The timeout is ignored here, as is force in claimInterface. A real UsbDeviceConnection
     * bounds a control transfer by its timeout.
     */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        hub()?.control(requestType, request, value, index, buffer, length) ?: -1

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val hub = hub() ?: return -1
        if (claimed == null) return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) hub.write(buffer, length)
        else hub.read(buffer, length, timeout)
    }

    @Implementation
    fun close() {
        closed = true
        claimed = null
    }
}
