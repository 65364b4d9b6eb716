/*
 * Checks the hub protocol on byte arrays alone. DataPackageFinder must cut packets out of a buffer
 * that holds junk, corrupt and half-arrived parts. DataUnpacker must read DeviceInfo and answer
 * results, and DeviceSetter and DataPacker must build outgoing packets. Incoming packets here
 * start with FE EE and outgoing ones with FD DD, and checked packets end with the XOR of all the
 * bytes before.
 */
package com.quatabex.webserver

import com.quatabex.webserver.device.DeviceSetter
import com.quatabex.webserver.device.enums.ErrorCodeEnum
import com.quatabex.webserver.device.enums.ModeEnum
import com.quatabex.webserver.device.enums.StatusEnum
import com.quatabex.webserver.device.packing.DataPackageFinder
import com.quatabex.webserver.device.packing.DataPacker
import com.quatabex.webserver.device.packing.DataUnpacker
import com.quatabex.webserver.device.packing.DeviceInfo
import com.quatabex.webserver.entity.Device
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The hub protocol's rules: finding, unpacking and packing packets. */
@RunWith(RobolectricTestRunner::class)
class HubProtocolTest {

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * For example, FE^EE^02^EA^11 = E9, the same packet HubTest sends as FEEE02EA11E9.
     */
    private fun withChecksum(vararg v: Int) = bytes(*v).let { it + it.fold(0) { x, b -> x xor b.toInt() }.toByte() }

    @Test
    fun finderHandlesSplitAndCorruptBuffers() {
        val answer = withChecksum(0xFE, 0xEE, 2, 0xEA, 0x11)
        // Its last byte would have to be ED, the XOR of the first five, so the checksum fails.
        val corrupt = bytes(0xFE, 0xEE, 3, 0xEF, 0x11, 0x00)
        val idle = bytes(0xFE, 0xEE, 0xFF, 0x00, 0x12)                 // IDLE needs no checksum
        val info = withChecksum(0xFE, 0xEE, 1, 0xF0, 0x02, 0, 0, 2, 0x01, 0x2C)
        val stream = bytes(0x00, 0x55) + answer + corrupt + idle + info
        // The stream is 2+6+6+5+11 = 30 bytes, so cutting at 26 leaves only 7 of info's 11 bytes.
        val split = stream.size - 4

        val first = mutableListOf<ByteArray>()
        val next = DataPackageFinder.find(stream, split, first)
        assertEquals(listOf(answer, idle).map { it.toList() }, first.map { it.toList() })
        // find returns 19, where the cut packet starts: junk and the corrupt packet are dropped,
        // and only whole, valid packets are collected.
        assertEquals(2 + answer.size + corrupt.size + idle.size, next)

        val rest = stream.copyOfRange(next, stream.size)
        val second = mutableListOf<ByteArray>()
        assertEquals(rest.size, DataPackageFinder.find(rest, rest.size, second))
        assertArrayEquals(info, second.single())
        // On its own the corrupt packet gives 0, so nothing is consumed, unlike inside the longer
        // stream.
        assertEquals(0, DataPackageFinder.find(corrupt, corrupt.size, mutableListOf()))
        assertEquals(0, DataPackageFinder.find(info.copyOf(6), 6, mutableListOf()))   // length byte not yet here
        assertTrue(DataPackageFinder.validateSends(DataPacker.PKG_GET_ALL))
    }

    @Test
    fun unpackerReadsEachFlagGroup() {
        val name = "张三".toByteArray(charset("GBK")).copyOf(10)
        val doc = "D123456789".toByteArray()
        // 0x01 0x2C reads as 300 and 0x01 0x04 as 260, so two-byte values are big-endian.
        val data = bytes(0x01, 0x01, 0x2C, 0x00, 0x64, 0x01, 0xF4, 0x00, 0x0A, 0x03, 0x01, 0x04, 0x00, 0x28) +
            bytes(2, 3, 0x11, 90, 0x32, 7, 0x72) + name + doc
        // Masking back to 0..255 lets withChecksum rebuild the same bytes; data.size is placed
        // right before the data.
        val packet = withChecksum(*(bytes(0xFE, 0xEE, 9, 0xF0, 0xFF, 0x7F, 0x03, data.size) + data).map { it.toInt() and 0xFF }.toIntArray())
        val info = DataUnpacker.unpack(packet) as DeviceInfo
        assertEquals(9.toByte(), info.pumpID)
        assertEquals(listOf<Short>(300, 100, 500, 10, 260, 40), listOf(info.speedFlow, info.speedDrop, info.amountInitial, info.amountDropped, info.realTemperature, info.realSpeedDrop))
        assertEquals(listOf<Byte>(1, 3, 2, 3, 90, 7), listOf(info.modelPipe, info.heatLevel, info.bottleIndex, info.bottleTotal, info.power, info.model))
        assertEquals(StatusEnum.WORKING, info.status)
        assertEquals(ModeEnum.SPEED_FLOW, info.mode)
        assertEquals(ErrorCodeEnum.NO_LIQUID, info.errorCode)
        assertTrue(info.patientName!!.startsWith("张三"))
        assertEquals("D123456789", info.patientDocID)

        // An EA answer reads true for 0x11 and false for 0x00, while the F1 packet carries no
        // result.
        assertEquals(true, DataUnpacker.unpack(withChecksum(0xFE, 0xEE, 2, 0xEA, 0x11)).result)
        assertEquals(false, DataUnpacker.unpack(withChecksum(0xFE, 0xEE, 2, 0xEA, 0x00)).result)
        assertNull(DataUnpacker.unpack(bytes(0xFE, 0xEE, 2, 0xF1, 0x00)).result)
    }

    @Test
    fun setterPacksOnlyChangedSettings() {
        val old = Device(PumpID = 4, SpeedFlow = 120, SpeedDrop = 40, AmountInitial = 500, HeatLevel = 0, BottleTotal = 1)
        val new = Device(PumpID = 4, SpeedFlow = 300, SpeedDrop = 40, AmountInitial = 500, HeatLevel = 2, BottleTotal = 1)
        // Only SpeedFlow (120 to 300) and HeatLevel (0 to 2) changed, so the flag 0x22 has two
        // bits set, the length is 3, and the data is 01 2C then 2.
        assertArrayEquals(withChecksum(0xFD, 0xDD, 4, 0xFE, 0x22, 0x00, 3, 0x01, 0x2C, 2), DeviceSetter(new, old).dataPackage)
        assertArrayEquals(withChecksum(0xFD, 0xDD, 4, 0xFE, 0x00, 0x00, 0), DeviceSetter(new, new).dataPackage)
        // Without an old device every setting is sent: 0xAE has five bits set, and 2+2+2+1+1 = 8
        // data bytes.
        assertArrayEquals(withChecksum(0xFD, 0xDD, 4, 0xFE, 0xAE, 0x00, 8, 0x01, 0x2C, 0x00, 0x28, 0x01, 0xF4, 2, 1),
            DeviceSetter(new, null).dataPackage)
        // A reply holds only the header, the pump, the function and the checksum.
        assertArrayEquals(withChecksum(0xFD, 0xDD, 4, 0x7C), DataPacker.packReply(4, 0x7C))
    }
}
