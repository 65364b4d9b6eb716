/*
 * Owns the device controller that writes bytes to the hub and starts the thread that pushes a
 * device setting. The companion holds the current sender, the setter's state and a sending flag,
 * which DeviceSetterThread reads and writes. The receiver wired into the controller comes from
 * UPRHubConnector, whose instance must exist first.
 */
package com.quatabex.webserver.device

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.quabenex.device.uart.IDeviceController
import com.quabenex.device.uart.UsbDeviceController
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.enums.DeviceSetterStateEnum

class DataSender {
    var controller: IDeviceController? = null

    constructor(man: UsbManager, device: UsbDevice) {
        if (controller != null) {
            controller!!.close()
            controller = null
        }
        var receiver = UPRHubConnector.instance!!.receiver
        controller = UsbDeviceController(man, device, 115200, receiver, 1000, 1000)
        instance = this
    }

    @Synchronized
    fun send(data: ByteArray): Boolean {
        return controller!!.sendData(data)
    }

    /**
     * Returns false while a setter thread has sending set; that flag is set inside the thread's
     * run, not here.
     */
    @Synchronized
    fun startDeviceSetterThread(setter: DeviceSetter, timeout: Long): Boolean {
        if (!sending) {
            ExceptionTracer.output(this, " startDeviceSetterThread(timeout=$timeout)", 'i')
            DeviceSetterThread(setter, timeout).start()
            return true
        }
        return false
    }

    companion object {
        var instance: DataSender? = null
        var state: DeviceSetterStateEnum = DeviceSetterStateEnum.NONE
        var sending = false
    }
}
