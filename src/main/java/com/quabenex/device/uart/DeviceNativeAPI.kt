/*
 * Opens a device node natively at a baud rate and wraps the returned descriptor in an input and an
 * output stream.
 */
package com.quabenex.device.uart

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class DeviceNativeAPI(device: File, baudRate:Int) {

    companion object {
        /**
         * Runs when the class loads, so the library is present before any external call.
         */
        init {
            System.loadLibrary("DeviceNativeAPI")
        }

        external fun Test(num: Int): String
        external fun Debug(): Int
    }

    private val fileDescriptor: FileDescriptor

    var fileInputStream: FileInputStream? = null
    var fileOutputStream: FileOutputStream? = null

    init {
        // A null descriptor from open becomes an IOException naming the path.
        fileDescriptor = open(device.absolutePath, baudRate) ?: throw IOException("IO Error! " + device.absolutePath)

        fileInputStream = FileInputStream(fileDescriptor)
        fileOutputStream = FileOutputStream(fileDescriptor)
    }

    private external  fun open(absolutePath: String, baudRate:Int): FileDescriptor?
    external fun close():Int

}
