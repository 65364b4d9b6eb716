/*
 * Gets the buffer and fill level, and returns the bytes consumed; zero or less keeps them all.
 */
package com.quabenex.device.uart

interface IDataReceiver {
    fun receive(buffer: ByteArray, size: Int): Int

}
