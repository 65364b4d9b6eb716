/*
 * Finds the attached USB devices matching the VENDOR_ID and PRODUCT_ID pair, and for each one
 * either connects or asks for permission. It also starts a single UsbBroadcastReceiver for attach,
 * detach and permission events. receiver is the only state: null means nothing is listening.
 * unregisterUsbListener should be called before the context goes away.
 */
package com.quatabex.webserver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.UPRHubConnector

class UsbConnectionManager(private val activity: Context) {

    private var receiver: UsbBroadcastReceiver? = null

    /***
     *  @return size
     */
    fun tryConnectUsb(): Int {
        // The result counts matching devices, not successful connections. For example, two
        // matching devices where one lacks permission give 2, while only one connects right away.
        var available = 0
        val manager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        // 查询当前连接的USB设备信息
        manager.deviceList.values.forEach {
            if (it.productId == PRODUCT_ID &&
                it.vendorId == VENDOR_ID
            ) {
                tryConnectAndRegister(manager, it)
                // Monitoring
                registerUsbListener()
                ++available
            }
        }
        return available
    }

    private fun tryConnectAndRegister(manager: UsbManager, it: UsbDevice) {
        // The user's answer arrives as a broadcast that the receiver registered by tryConnectUsb
        // handles.
        if (!manager.hasPermission(it)) {
            // 申请权限
            val permissionIntent = PendingIntent
                .getBroadcast(
                    activity,
                    0,
                    Intent(ACTION_USB_REQUEST_PERMISSION),
                    0
                )
            manager.requestPermission(it, permissionIntent)
        } else {
            // The toast and log appear only when connect reports success.
            if (UPRHubConnector.connect(manager, it)) {
                Toast.makeText(activity, "USB设备已连接!", Toast.LENGTH_LONG).show()
                ExceptionTracer.output(this, "USB设备已连接!", 'i')
            }
        }
    }

    /**
     * 注册broadcast, once for all calls and devices.
     */
    private fun registerUsbListener() {
        if (receiver != null) return
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(ACTION_USB_REQUEST_PERMISSION)
        filter.addAction(ACTION_USB_PERMITTED)
        receiver = UsbBroadcastReceiver(this@UsbConnectionManager.activity)
        activity.registerReceiver(
            receiver,
            filter
        )
    }

    /**
     * Stops listening for USB events; the next tryConnectUsb that finds the hub listens again.
     */
    fun unregisterUsbListener() {
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    companion object {

        const val ACTION_USB_REQUEST_PERMISSION =
            "com.android.usb.USB_PERMISSION"

        const val ACTION_USB_PERMITTED = "com.android.usb.USB_PERMITTED"

        const val VENDOR_ID = 6790
        const val PRODUCT_ID = 29987
    }
}
