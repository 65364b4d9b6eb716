/*
 * Opens a serial device and starts a ReaderThread that calls the inner DataReader again and again,
 * which hands the gathered bytes to an IDataReceiver; sendData writes straight to the device. A
 * failed open is only logged, leaving deviceNativeAPI null and starting no thread, so available
 * and sendData both return false.
 */
package com.quabenex.device.uart

import com.quabenex.framework.ExceptionTracer
import java.io.File
import java.io.IOException

class SerialPortController(path: String, baudRate: Int, dataReceiver: IDataReceiver?) : IDeviceController {
    private val tag: String =  SerialPortController::class.simpleName ?: ""

    private var dataReader:DataReader = DataReader()

    private var deviceNativeAPI: DeviceNativeAPI? = null

    private var readerThread: ReaderThread? = null

    var dataReceiver: IDataReceiver? = null


    init {
        try {
            deviceNativeAPI = DeviceNativeAPI(File(path), baudRate)
            initialize(dataReceiver)
        }catch (ex:Exception){
            ExceptionTracer.output(tag, ex, 10)
        }
    }

    private fun initialize(dataReceiver: IDataReceiver?){
        this.dataReceiver = dataReceiver

        readerThread = ReaderThread(dataReader)
        readerThread?.start()
    }

    override fun available(): Boolean {
        // Turns false after close, because close clears dataReceiver.
        return deviceNativeAPI != null && readerThread != null && !readerThread!!.isInterrupted && dataReceiver != null
    }

    override fun sendData(data: ByteArray):Boolean {
        try {
            if (deviceNativeAPI?.fileOutputStream != null) {
                deviceNativeAPI?.fileOutputStream?.write(data)
                return true
            }
        }catch (ex:Exception){
            ExceptionTracer.output(tag, ex, 10)
        }
        return false
    }

    override fun close() {
        // The reader loop ends at its next check of the interrupt flag.
        readerThread?.interrupt()
        deviceNativeAPI?.close()
        dataReceiver = null
    }

    inner class DataReader: BaseDataReader(), IDataReader {

        @Throws(IOException::class)
        override fun read() {
            val size = deviceNativeAPI!!.fileInputStream!!.read(dataIn)
            if (size > 0) {
                copyToBuffer(size)
                dataReceiver?.let {
                    // Passes the fill level, not the chunk size: with 100 bytes buffered, a return
                    // of 60 moves the last 40 to the front, while a return of 100 empties the
                    // buffer.
                    val readOffset = it.receive(buffer, offset)
                    if (readOffset > 0)
                        resetBuffer(readOffset, offset)
                }
            }
        }
    }
}
