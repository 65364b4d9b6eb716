/*
 * Availability check, byte sending and shutdown for one opened device.
 */
package com.quabenex.device.uart

interface IDeviceController {
    fun available():Boolean

    fun sendData(data: ByteArray):Boolean

    fun close()
}
