package com.quabenex.device.uart

import java.io.IOException

/**
 * One read attempt. ReaderThread calls it repeatedly while holding its own lock.
 */
interface IDataReader {
    @Throws(IOException::class)
    fun read()
}
