package com.quabenex.device.uart

import java.io.IOException

/**
 * One read attempt. ReaderThread calls it repeatedly while holding its shared lock.
 */
interface IDataReader {
    @Throws(IOException::class)
    fun read()
}
