/*
 * Configures a CH340 bridge over an open connection using vendor control transfers: UartInit comes
 * first, then SetConfig. Both chain their transfers with &&, so the first negative result from
 * controlTransfer stops the sequence.
 */
package com.quabenex.device.uart

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection

/**
 * Sets up a CH340 USB serial bridge through the chip's vendor control requests. Every call returns
 * true only when each of its transfers succeeds.
 */
class UartCH340Driver(private val conn: UsbDeviceConnection) {

    fun UartInit(): Boolean {
        val version = ByteArray(2)
        return controlIn(REQ_READ_VERSION, 0, 0, version) >= 0 &&
                controlOut(REQ_SERIAL_INIT, 0, 0) >= 0
    }

    fun SetConfig(baudRate: Int, dataBit: Byte, stopBit: Byte, parity: Byte, flowControl: Byte): Boolean {
        if (baudRate <= 0) return false
        // At 115200 baud, 1532620800 / 115200 = 13304, which is below 0xfff0. So the divisor stays
        // 3 and the factor becomes 0x10000 - 13304 = 0xCC08, and the first two writes carry 0xCC03
        // and 0x08.
        var factor = BAUDBASE_FACTOR / baudRate
        var divisor = BAUDBASE_DIVMAX
        // Each step divides the factor by 8 and lowers the divisor by one; at 300 baud, three
        // steps take 5108736 down to 9978 with divisor 0.
        while (factor > 0xfff0 && divisor > 0) {
            factor = factor shr 3
            divisor--
        }
        // At 10 baud the factor is still 299340 once the divisor reaches 0, so the rate is refused
        // before any transfer.
        if (factor > 0xfff0) return false
        factor = 0x10000 - factor

        // Data bits 5 to 8 become 0 to 3, clamped outside that range; 8 data bits, no parity and 1
        // stop bit give 0xC3.
        var lcr = LCR_ENABLE_RX or LCR_ENABLE_TX or ((dataBit - 5).coerceIn(0, 3))
        if (stopBit.toInt() == 2) lcr = lcr or LCR_STOP_BITS_2
        // 0 none, 1 odd, 2 even, 3 mark, 4 space
        if (parity in 1..4) lcr = lcr or LCR_ENABLE_PAR or ((parity - 1) shl 4)
        // Flow control 0 keeps DTR and RTS asserted; any other value leaves both to the hardware.
        val control = if (flowControl.toInt() == 0) MODEM_DTR or MODEM_RTS else 0

        // The modem request sends 0xFF9F, the complement of DTR and RTS, for flow control 0, and
        // 0xFFFF for any other value.
        return controlOut(REQ_WRITE_REG, 0x1312, (factor and 0xff00) or divisor) >= 0 &&
                controlOut(REQ_WRITE_REG, 0x0f2c, factor and 0xff) >= 0 &&
                controlOut(REQ_WRITE_REG, 0x2518, lcr) >= 0 &&
                controlOut(REQ_MODEM_CTRL, control.inv() and 0xffff, 0) >= 0
    }

    private fun controlOut(request: Int, value: Int, index: Int): Int =
        conn.controlTransfer(UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT, request, value, index, null, 0, TIMEOUT)

    private fun controlIn(request: Int, value: Int, index: Int, buffer: ByteArray): Int =
        conn.controlTransfer(UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_IN, request, value, index, buffer, buffer.size, TIMEOUT)

    companion object {
        const val REQ_READ_VERSION = 0x5F
        const val REQ_WRITE_REG = 0x9A
        const val REQ_SERIAL_INIT = 0xA1
        const val REQ_MODEM_CTRL = 0xA4

        const val LCR_ENABLE_RX = 0x80
        const val LCR_ENABLE_TX = 0x40
        const val LCR_ENABLE_PAR = 0x08
        const val LCR_STOP_BITS_2 = 0x04
        const val MODEM_DTR = 0x20
        const val MODEM_RTS = 0x40

        private const val BAUDBASE_FACTOR = 1532620800
        private const val BAUDBASE_DIVMAX = 3
        private const val TIMEOUT = 1000
    }
}
