/*
 * Opens a USB serial adapter, configures it as a UART, and passes incoming bytes to a receiver on
 * a background thread. The constructor does all the setup. It picks a matching interface, opens
 * and claims it, configures the UART through UartCH340Driver, records the bulk and control
 * endpoints, and then starts a ReaderThread that drives DataReader.read. DataReader and sendData
 * share the connection and endpoints found during setup. Setup exceptions are logged rather than
 * thrown, so callers should check available() and must call close() to stop the thread and release
 * the device.
 */
package com.quabenex.device.uart

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.quabenex.extension.toHexString
import com.quabenex.framework.ExceptionTracer

class UsbDeviceController(man: UsbManager, device: UsbDevice, baudRate: Int, dataReceiver: IDataReceiver?, receiveTimeout: Int, sendTimeout: Int):IDeviceController{
    /**
     * Used by the reader thread. Each read() does one bulk-in transfer of up to dataIn.size bytes
     * and waits at most receiveTimeout milliseconds.
     */
    inner class DataReader : BaseDataReader(), IDataReader {
        var tag = this::class.simpleName?:""
        override fun read() {
            val bytes = conn!!.bulkTransfer(bulkInPoint, dataIn, dataIn.size, receiveTimeout)
            // A zero or negative count means a timeout or a failure, so nothing is buffered and
            // the receiver is not called.
            if(bytes <= 0) return
            copyToBuffer(bytes)
            if(dataReceiver != null) {
                // The receiver returns how many bytes it accepted, and only a positive result is
                // passed to resetBuffer, so a result of 0 or less leaves the buffer untouched for
                // the next read.
                val valid = dataReceiver!!.receive(buffer, offset)
                if (valid > 0) {
                    resetBuffer(valid, offset)
                }
            }else{
                ExceptionTracer.output(tag,"Miss receiver, discard data $bytes",'w')
            }
        }
    }

    private val tag = UsbDeviceController::class.simpleName ?: ""
    /**
     * These defaults are replaced during init: initialize sets sendTimeout, and
     * initializeReaderThread sets receiveTimeout when it starts the thread.
     */
    private var sendTimeout:Int =1000
    var receiveTimeout:Int =1000
    var conn:UsbDeviceConnection? = null
    private var usbInterface:UsbInterface? = null
    var bulkInPoint: UsbEndpoint?=null
    private var bulkOutPoint: UsbEndpoint?=null
    private var ctrlPoint: UsbEndpoint?=null
    private var dataReader:DataReader = DataReader()
    var dataReceiver:IDataReceiver? = null
    private var readThread:ReaderThread? = null
    /**
     * Holds the max packet size of the last matching bulk endpoint, so it is 32 once any such
     * endpoint is found and -1 otherwise.
     */
    private var bulkPacketSize:Int = -1

    init {
        try {
            // Inside init the bare names refer to the constructor parameters, which shadow the
            // properties of the same names.
            this.dataReceiver =dataReceiver
            initialize(man, device, baudRate, sendTimeout)
            // Nothing to read from when the interface, the claim or the UART setup failed.
            if (bulkInPoint != null) initializeReaderThread(receiveTimeout)
        } catch (exception:Exception){
            ExceptionTracer.output(tag, exception, 10)
        }
    }

    private fun initializeUsbInterface(device: UsbDevice){
        for (index in 0 until device.interfaceCount) {
            val tempIf = device.getInterface(index)
            // The first interface matching class, subclass and protocol is used; with no match,
            // nothing is opened.
            if (tempIf.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && tempIf.interfaceSubclass == 0x01 && tempIf.interfaceProtocol == 0x02) {
                usbInterface = tempIf
                break
            }
        }
    }

    private fun initialize(man: UsbManager, device: UsbDevice, baudRate:Int, sendTimeout:Int){
        this.sendTimeout = sendTimeout
        initializeUsbInterface(device)
        // With no matching interface, no connection is opened and setup stops here with every
        // endpoint left null.
        conn = if(usbInterface==null) null else man.openDevice(device)
        if(conn==null) return
        if( !conn!!.claimInterface(usbInterface, true) ||
            !initializeUart(conn!!,baudRate) ) return
        // If claiming or UART setup failed, this loop is skipped, so bulkInPoint stays null and no
        // reader thread starts, although close() still releases the claimed interface and the
        // connection.
        for (index in 0 until usbInterface!!.endpointCount) {
            val tempEndPoint = usbInterface!!.getEndpoint(index)
            // Only bulk endpoints with a 32-byte max packet size are taken, and when several share
            // a direction the last one wins.
            if ((tempEndPoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) && (tempEndPoint.maxPacketSize == 32)){
                if ((tempEndPoint.direction == UsbConstants.USB_DIR_IN)) {
                    bulkInPoint = tempEndPoint
                } else if ((tempEndPoint.direction == UsbConstants.USB_DIR_OUT)) {
                    bulkOutPoint = tempEndPoint
                }
                bulkPacketSize = tempEndPoint.maxPacketSize
            } else if (tempEndPoint.type == UsbConstants.USB_ENDPOINT_XFER_CONTROL) {
                ctrlPoint = tempEndPoint
            }
        }
    }

    private fun initializeUart(conn:UsbDeviceConnection, baudRate:Int): Boolean {
        val driver = UartCH340Driver(conn)
        // SetConfig runs only if UartInit succeeded, and a failure of either makes the result
        // false.
        return (driver.UartInit() &&
                    driver.SetConfig(baudRate, 8.toByte(), 1.toByte(), 0.toByte(), 0.toByte())
               )
    }
    private fun initializeReaderThread(timeout:Int){
        receiveTimeout= timeout
        readThread = ReaderThread(dataReader)
        readThread!!.start()
    }

    override fun available(): Boolean {
        // readThread!! is reached only when bulkInPoint is non-null, which is when init starts the
        // thread, and the interrupt sent by close() turns the result false.
        return bulkInPoint!=null && bulkOutPoint!=null && dataReceiver!=null && !readThread!!.isInterrupted
    }

    override fun sendData(data: ByteArray): Boolean {
        if (bulkOutPoint == null) return false
        val len = conn!!.bulkTransfer(bulkOutPoint, data, data.size, sendTimeout)
        // Log only the bytes that were actually transferred (two hex chars per byte)
        ExceptionTracer.output(tag, "sendData(${if(len>0) data.toHexString().substring(0,len shl 1) else "len=0"})",'i')
        // A partial transfer counts as failure: for example, sending 5 of 8 bytes logs 10 hex
        // chars and returns false.
        return len==data.size
    }

    override fun close(){
        // The thread is interrupted before the interface is released and the connection is closed.
        readThread?.interrupt()
        if(usbInterface!=null) {
            conn?.releaseInterface(usbInterface)
            usbInterface = null
        }
        conn?.close()
    }


}
