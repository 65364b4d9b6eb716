/*
 * Reacts to USB attach, detach and permission broadcasts, but only for a device matching VENDOR_ID
 * and PRODUCT_ID. Once permission is held it connects UPRHubConnector; on attach without
 * permission it asks for it; on detach or refusal it disconnects. Every broadcast is logged with
 * the device details first. UsbConnectionManager registers it for exactly these four actions.
 */
package com.quatabex.webserver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.UsbConnectionManager.Companion.ACTION_USB_PERMITTED
import com.quatabex.webserver.UsbConnectionManager.Companion.ACTION_USB_REQUEST_PERMISSION
import com.quatabex.webserver.UsbConnectionManager.Companion.PRODUCT_ID
import com.quatabex.webserver.UsbConnectionManager.Companion.VENDOR_ID
import com.quatabex.webserver.device.UPRHubConnector

class UsbBroadcastReceiver(private val activity: Context) : BroadcastReceiver() {

    /**
     * The UsbManager comes from the constructor's context and serves every permission check and
     * connect call in this receiver.
     */
    private val usbManager: UsbManager =
        activity.getSystemService(Context.USB_SERVICE) as UsbManager

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A broadcast without EXTRA_DEVICE yields null here, so it is only logged and not acted
        // on.
        val usbDevice =
            intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        ExceptionTracer.output(this, "onReceive() action = $action:\n\t ${
            usbDevice?.let {
                getUsbDeviceInfo(
                    it
                )
            } ?: ""
        }\n", 'i')
        if (usbDevice != null
            && usbDevice.productId == PRODUCT_ID
            && usbDevice.vendorId == VENDOR_ID
        ) {
            ExceptionTracer.output(this, " ** legal ** ", 'i')
            // A permission result is handled whatever the permission now is: a grant arrives with it
            // already given.
            if (ACTION_USB_REQUEST_PERMISSION == action) {
                // 用户选择处理.
                onRequestPermission(intent, usbDevice)
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                onAttached(usbDevice)
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                onDetached(usbDevice)
            } else if (ACTION_USB_PERMITTED == action) {
                // do something after confirming permission.
                val connected = UPRHubConnector.connect(usbManager, usbDevice)
                ExceptionTracer.output(this, " connected = $connected", 'i')
            }
        }
    }

    /**
     * Synchronized on this receiver, so overlapping calls on the same instance cannot interleave
     * connect and disconnect. The grant flag defaults to false, so a result without the extra is
     * treated as refused.
     */
    @Synchronized
    fun onRequestPermission(intent: Intent, device: UsbDevice) {
        ExceptionTracer.output(intent, "** onRequestPermission() ** ", 'i')
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            //user choose YES for your previously popup window asking for grant permission for this usb device
            ExceptionTracer.output(intent, "** permitted ** ", 'i')
            val connected = UPRHubConnector.connect(usbManager, device)
            ExceptionTracer.output(this, " connected = $connected", 'i')
        } else {
            //user choose NO for your previously popup window asking for grant permission for this usb device
            ExceptionTracer.output(intent, "** rejected ** ", 'i')
            UPRHubConnector.disconnect()
        }
    }

    /**
     * Without permission this only sends the request. Connecting happens later, when the user's
     * choice comes back to onReceive as ACTION_USB_REQUEST_PERMISSION.
     */
    private fun onAttached(device: UsbDevice) {
        ExceptionTracer.output(this, " ** onAttached() ** ", 'i')
        if (!usbManager.hasPermission(device)) {
            requestPermission(device)
        } else {
            // do something after confirming permission.
            val connected = UPRHubConnector.connect(usbManager, device)
            ExceptionTracer.output(this, " connected = $connected", 'i')
        }
    }

    private fun onDetached(device: UsbDevice) {
        ExceptionTracer.output(this, "** onDetached() **", 'i')
        UPRHubConnector.disconnect()
    }

    /**
     * trimMargin drops everything up to each '|', so every line starts at its label. Each id is
     * shown in decimal and then in hex, so an id of 255 prints as "255(ff)".
     */
    private fun getUsbDeviceInfo(device: UsbDevice): String {
        with(device) {
            val hasPermission = usbManager.hasPermission(device)
            val tip = """
            |device:$deviceName, 
            |productID: $productId(${Integer.toHexString(productId)}) 
            |vendorID: $vendorId(${Integer.toHexString(vendorId)}) 
            |permission: $hasPermission 
            """.trimMargin()
            return tip
        }
    }

    /**
     * The system answers by sending this PendingIntent with EXTRA_DEVICE and
     * EXTRA_PERMISSION_GRANTED added, and that answer reaches onRequestPermission.
     */
    private fun requestPermission(device: UsbDevice) {
        val intent = Intent(ACTION_USB_REQUEST_PERMISSION)
        val pendingIntent = PendingIntent.getBroadcast(
            activity.applicationContext,
            0, intent, 0
        )
        usbManager.requestPermission(device, pendingIntent)
    }
}
