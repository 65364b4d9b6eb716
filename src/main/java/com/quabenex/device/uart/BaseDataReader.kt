/*
 * Collects chunks read into dataIn inside a 4096-byte buffer, with offset as the fill level; a
 * subclass's read appends through copyToBuffer and drops consumed bytes through resetBuffer.
 */
package com.quabenex.device.uart

import java.io.IOException
import java.util.Arrays

abstract class BaseDataReader {

    private val zeros = ByteArray(4096)

    var offset: Int = 0

    var buffer: ByteArray = ByteArray(4096)

    var dataIn: ByteArray = ByteArray(512)

    init {
        Arrays.fill(zeros, 0.toByte())

    }

    private fun clearBuffer(){
        System.arraycopy(zeros, 0, buffer, 0, buffer.size)
        offset = 0
    }

    protected fun resetBuffer(start:Int, end: Int){
        // Keeps bytes start to end-1 at the front, so start 60 and end 100 leave 40 bytes and
        // offset 40.
        if(end > start){
            val len = end - start
            System.arraycopy(
                buffer,
                start,
                buffer,
                0,
                len
            )
            offset = len
            System.arraycopy(zeros, 0, buffer, len, buffer.size - len - 1)
        } else
            clearBuffer()
    }

    protected fun copyToBuffer(size: Int){
        // A chunk that would not fit discards every byte gathered so far.
        if (offset + size > buffer.size)
            clearBuffer()
        System.arraycopy(dataIn, 0, buffer, offset, size)
        offset += size
    }

    @Throws(IOException::class)
    abstract fun read()
}
