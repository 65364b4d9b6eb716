/*
 * Keeps one shared link to a USB hub: connect creates the instance on first use and gives it a new
 * DataSender for the device each time. available and connected both require the sender's
 * controller to exist and report ready, and connected also requires a report from the receiver
 * within the last two minutes. Pump commands and capacity changes are packed into a DeviceSetter
 * and handed to the sender with 8000 as its limit, while getAll sends a fixed package directly.
 */
package com.quatabex.webserver.device

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.quatabex.webserver.device.enums.CommandEnum
import com.quatabex.webserver.device.packing.DataPacker

class UPRHubConnector private constructor() {
    var sender: DataSender? = null
    var receiver = DataReceiver()
    // connected only while the hub has reported within the last two minutes
    val connected: Boolean
        get() = available() && System.currentTimeMillis() - receiver.timeStamp < 120000

    /**
     * Unlike the setter methods this skips the available check, so it throws if connect has never
     * set a sender.
     */
    fun getAll(): Boolean {
        return sender!!.send(DataPacker.PKG_GET_ALL)
    }

    fun command(pumpID: Byte, cmd: CommandEnum): Boolean {
        val setter = DeviceSetter()
        setter.dataPackage = DataPacker.pack(253.toByte(), 221.toByte(), pumpID, cmd.value)
        return startDeviceSetterThread(setter)
    }

    fun setCapacity(capacity: Byte): Boolean {
        val setter = DeviceSetter()
        setter.dataPackage = DataPacker.pack(255.toByte(), 253.toByte(), 255.toByte(), CommandEnum.CAPACITY.value, capacity)
        return startDeviceSetterThread(setter)
    }

    fun startDeviceSetterThread(setter: DeviceSetter): Boolean {
        return if (available()) {
            sender!!.startDeviceSetterThread(setter, 8000)
        } else {
            false
        }
    }

    companion object {
        var instance: UPRHubConnector? = null

        /**
         * Every call replaces the sender, and the result is true only when the new sender produced
         * a controller.
         */
        fun connect(man: UsbManager, device: UsbDevice): Boolean {
            if (instance == null) {
                instance =UPRHubConnector()
            }
            instance?.sender = DataSender(man, device)
            return instance?.sender?.controller != null
        }

        /**
         * Closes and clears only the controller; instance and sender stay, so available reports
         * false until the next connect.
         */
        fun disconnect() {
            if (instance?.sender?.controller != null) {
                instance?.sender?.controller?.close()
                instance?.sender?.controller = null
            }
        }

        fun available(): Boolean {
            return instance?.sender?.controller != null && instance?.sender?.controller!!.available()
        }
    }
}
