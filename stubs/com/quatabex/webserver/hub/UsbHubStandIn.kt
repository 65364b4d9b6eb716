/*
 * Stand-in for the ward's USB hub: a CH340 USB serial bridge (vendor 6790, product 29987) with
 * infusion pumps behind it. It is a device, not rebuilt: this plain replacement keeps a few pumps'
 * state and speaks the hub protocol as the app's own code shows it (DataPacker, DataUnpacker,
 * DataPackageFinder, the consumers and DeviceSetterThread). Every answer is computed from what it
 * was sent and from its pumps' state. ShadowHubConnection carries the USB transfers to it.
 */
package com.quatabex.webserver.hub

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UsbHubStandIn(pumpIds: List<Int>, private val reportEveryMillis: Long = 300) {

    /** One pump's state, as the hub reports it. */
    class Pump(val id: Int) {
        var modelPipe = 1
        var speedFlow = 120
        var speedDrop = 40
        var amountInitial = 500
        var amountDropped = 0
        var heatLevel = 0
        var realTemperature = 250
        var realSpeedDrop = 40
        var bottleIndex = 1
        var bottleTotal = 1
        var status = STOP
        var power = 80
        var mode = 0x31
        var model = 1
        var errorCode = 0x70
    }

    val pumps = pumpIds.associateWith { Pump(it) }.toSortedMap()
    @Volatile
    var capacity = pumpIds.size
    /** Every packet the app sent, in order (read by tests while the app writes). */
    val received: MutableList<ByteArray> = CopyOnWriteArrayList()
    /** Line settings the driver made through control transfers (register or request to value). */
    val lineSettings: MutableMap<Int, Int> = ConcurrentHashMap()

    private val toApp = LinkedBlockingQueue<Byte>()
    private val fromApp = ByteArrayOutputStream()
    private var reporter: Thread? = null
    private var next = 0

    val device: UsbDevice by lazy {
        val endpointIn = UsbEndpoint(0x82, 2, 32, 0)
        val endpointOut = UsbEndpoint(0x02, 2, 32, 0)
        val uart = UsbInterface(0, 0, "CH340", 0xFF, 0x01, 0x02).apply { setEndpoints(arrayOf(endpointIn, endpointOut)) }
        val configuration = UsbConfiguration(1, "hub", 0x80, 50).apply { setInterfaces(arrayOf(uart)) }
        UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0xFF, 0, 0, "WCH", "USB hub of pumps",
            "2.54", arrayOf(configuration), "HUB0001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "HUB0001"
            })
    }

    /** Plugs the hub in: the system's USB list holds it, with or without permission. */
    fun attach(context: Context, permitted: Boolean) {
        current = this
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, permitted)
        if (reporter == null) reporter = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    Thread.sleep(reportEveryMillis)
                    reportNext()
                }
            } catch (ignore: InterruptedException) {
            }
        }.apply { isDaemon = true; start() }
    }

    fun detach(context: Context) {
        reporter?.interrupt()
        reporter = null
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
        if (current === this) current = null
    }

    /** Reports the pumps one after another; with none in its capacity it says it is idle. */
    @Synchronized
    fun reportNext() {
        val served = pumps.values.filter { it.id <= capacity }
        if (served.isEmpty()) {
            answer(0xFF, FUN_IDLE)
            return
        }
        val pump = served[next++ % served.size]
        if (pump.status == WORKING && pump.errorCode == 0x70) {
            pump.amountDropped = minOf(pump.amountInitial, pump.amountDropped + 1)
            if (pump.amountDropped == pump.amountInitial) pump.errorCode = 0x73
        }
        report(pump)
    }

    private fun report(pump: Pump) {
        val data = ByteArrayOutputStream()
        val two = { v: Int -> data.write(v shr 8 and 0xFF); data.write(v and 0xFF) }
        // Fields in ParameterEnum bit order: flags byte 4 bits 0-7, byte 5 bits 0-6.
        data.write(pump.modelPipe); two(pump.speedFlow); two(pump.speedDrop); two(pump.amountInitial)
        two(pump.amountDropped); data.write(pump.heatLevel); two(pump.realTemperature); two(pump.realSpeedDrop)
        data.write(pump.bottleIndex); data.write(pump.bottleTotal); data.write(pump.status); data.write(pump.power)
        data.write(pump.mode); data.write(pump.model); data.write(pump.errorCode)
        val body = data.toByteArray()
        send(byteArrayOf(0xFE.toByte(), 0xEE.toByte(), pump.id.toByte(), FUN_DEVICE_INFO.toByte(), 0xFF.toByte(), 0x7F, 0, body.size.toByte()) + body)
    }

    /** What the app writes to the OUT endpoint. */
    @Synchronized
    fun write(bytes: ByteArray, length: Int): Int {
        fromApp.write(bytes, 0, length)
        var buffer = fromApp.toByteArray()
        var start = 0
        while (start < buffer.size) {
            val size = packetSize(buffer, start) ?: break
            if (size < 0) { start++; continue }
            val packet = buffer.copyOfRange(start, start + size)
            if (xor(packet, size - 1) == packet[size - 1]) {
                received += packet
                handle(packet)
                start += size
            } else start++
        }
        buffer = buffer.copyOfRange(start, buffer.size)
        fromApp.reset()
        fromApp.write(buffer)
        return length
    }

    /** Packet length at start, null when more bytes are needed, -1 when no packet starts there. */
    private fun packetSize(b: ByteArray, start: Int): Int? {
        if (b.size - start < 2) return null
        val first = b[start].toInt() and 0xFF
        val second = b[start + 1].toInt() and 0xFF
        val size = when {
            first == 0xFD && second == 0xDD -> {
                if (b.size - start < 4) return null
                if (b[start + 3].toInt() and 0xFF == FUN_SETTING) {
                    if (b.size - start < 7) return null
                    8 + (b[start + 6].toInt() and 0xFF)
                } else 5
            }
            first == 0xFF && second == 0xFD -> 6     // capacity, as UPRHubConnector.setCapacity packs it
            else -> return -1
        }
        return if (b.size - start < size) null else size
    }

    private fun handle(p: ByteArray) {
        val id = p[2].toInt() and 0xFF
        val function = p[3].toInt() and 0xFF
        val pump = pumps[id]
        if (p[0] == 0xFF.toByte()) {                 // FF FD FF E8 capacity chk
            capacity = p[4].toInt() and 0xFF
            answer(0xFF, FUN_CAPACITY, true)
            return
        }
        when (function) {
            FUN_GET_ALL -> pumps.values.filter { it.id <= capacity }.forEach { report(it) }
            FUN_STOP_IDLE -> answer(0xFF, FUN_STOP_IDLE, true)
            FUN_FINISH -> answer(0xFF, FUN_FINISH, true)
            FUN_OK_AND_STOP -> answer(id, FUN_OK_AND_STOP, pump != null)
            FUN_START -> { pump?.status = WORKING; answer(id, FUN_START, pump != null) }
            FUN_STOP -> { pump?.status = STOP; answer(id, FUN_STOP, pump != null) }
            FUN_SETTING -> answer(id, FUN_SETTING, pump != null && applySettings(pump, p))
            else -> {}                               // replies such as OK_AND_GO_ON need no answer
        }
    }

    /** FD DD pid FE lo hi len data chk, the data in SettingEnum bit order. */
    private fun applySettings(pump: Pump, p: ByteArray): Boolean {
        val flags = (p[4].toInt() and 0xFF) or (p[5].toInt() and 0xFF shl 8)
        var i = 7
        val one = { p[i++].toInt() and 0xFF }
        val two = { (p[i++].toInt() and 0xFF shl 8) or (p[i++].toInt() and 0xFF) }
        if (flags and 0x01 != 0) pump.model = one()
        if (flags and 0x02 != 0) pump.speedFlow = two()
        if (flags and 0x04 != 0) pump.speedDrop = two()
        if (flags and 0x08 != 0) pump.amountInitial = two()
        if (flags and 0x10 != 0) pump.amountDropped = two()
        if (flags and 0x20 != 0) pump.heatLevel = one()
        if (flags and 0x40 != 0) pump.bottleIndex = one()
        if (flags and 0x80 != 0) pump.bottleTotal = one()
        return i == 7 + (p[6].toInt() and 0xFF)
    }

    /** FE EE pid fun chk for IDLE and SHUTDOWN, FE EE pid fun result chk for the rest. */
    private fun answer(id: Int, function: Int, success: Boolean? = null) {
        val head = byteArrayOf(0xFE.toByte(), 0xEE.toByte(), id.toByte(), function.toByte())
        send(if (success == null) head else head + (if (success) 0x11 else 0x00).toByte())
    }

    private fun send(withoutChecksum: ByteArray) {
        (withoutChecksum + xor(withoutChecksum, withoutChecksum.size)).forEach { toApp.put(it) }
    }

    /** What the app reads from the IN endpoint, waiting at most timeout for the first byte. */
    fun read(buffer: ByteArray, length: Int, timeout: Int): Int {
        // When no byte arrives within the timeout, this returns 0. A real
        // UsbDeviceConnection.bulkTransfer reports a timed-out transfer with a negative value.
        val first = toApp.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        buffer[0] = first
        var n = 1
        while (n < length) buffer[n++] = toApp.poll() ?: return n - 1
        return n
    }

    /** The CH340's answers to its vendor requests: version on read, every known write accepted. */
    fun control(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int): Int = when (request) {
        0x5F -> if (requestType and 0x80 != 0 && buffer != null && length >= 2) {
            buffer[0] = 0x30; buffer[1] = 0; 2
        } else -1
        0x9A -> { lineSettings[value] = index; 0 }          // write register
        0xA1, 0xA4 -> { lineSettings[request] = value; 0 }  // serial init, modem control
        else -> -1
    }

    private fun xor(b: ByteArray, count: Int): Byte {
        var v = 0
        for (i in 0 until count) v = v xor b[i].toInt()
        return v.toByte()
    }

    companion object {
        const val VENDOR_ID = 6790
        const val PRODUCT_ID = 29987
        const val WORKING = 0x11
        const val STOP = 0x55
        const val FUN_IDLE = 0x00
        const val FUN_OK_AND_STOP = 0x7C
        const val FUN_STOP_IDLE = 0x7E
        const val FUN_FINISH = 0x99
        const val FUN_GET_ALL = 0xE1
        const val FUN_CAPACITY = 0xE8
        const val FUN_START = 0xEA
        const val FUN_STOP = 0xEF
        const val FUN_DEVICE_INFO = 0xF0
        const val FUN_SETTING = 0xFE

        /** The hub that is plugged in now; ShadowHubConnection hands it the transfers. */
        @Volatile
        var current: UsbHubStandIn? = null
    }
}
