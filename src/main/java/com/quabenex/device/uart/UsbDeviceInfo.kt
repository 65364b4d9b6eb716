/*
 * Takes a one-time snapshot of a UsbDevice's identity, class, protocol and interface count into
 * mutable fields. Fields that need newer platform APIs stay null on older releases.
 */
package com.quabenex.device.uart

import android.hardware.usb.UsbDevice
import android.os.Build

class UsbDeviceInfo(device: UsbDevice) {
    var name: String
    var deviceId:Int
    var productId:Int
    var vendorId:Int
    var serialNumber :String? = null
    var configurationCount :Int? =null
    var manufacturer :String? = null
    var productName :String? = null
    var deviceClass:Int
    var deviceSubClass:Int
    var interfaceCount:Int
    var version :String? = null
    var protocol:Int

    init {
        name = device.deviceName
        deviceId= device.deviceId
        productId = device.productId
        vendorId = device.vendorId
    // Serial number, configuration count, manufacturer and product name are read only on API 21
    // and later, and otherwise stay null.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            serialNumber= device.serialNumber
            configurationCount = device.configurationCount
            manufacturer = device.manufacturerName
            productName = device.productName
        }
        deviceClass= device.deviceClass
        deviceSubClass = device.deviceSubclass
        interfaceCount = device.interfaceCount
        // The version string is read only on API 23 and later.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            version = device.version
        }
        protocol = device.deviceProtocol
    }
}
