package com.quatabex.webserver.device.packing

import com.quabenex.extension.toHexString
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.enums.DataPackTypeEnum
import com.quatabex.webserver.device.enums.FunctionCodeEnum
import kotlin.experimental.xor

/**
 * Finds Receive packets (header FE EE) in a byte stream and checks their XOR sum. The packet
 * length depends on the function code at offset 3.
 */
object DataPackageFinder {
    /**
     * 校验 Send 包
     * @param [data] 数据
     * @return [Boolean]
     */
    fun validateSends(data: ByteArray): Boolean = validate(data, DataPackTypeEnum.SEND)
    /**
     * 校验 Receive 包
     * @param [data] 数据
     * @return [Boolean]
     */
    fun validateReceives(data: ByteArray): Boolean = validate(data, DataPackTypeEnum.RECEIVE)

    /**
     * 校验数据包
     * @param [data] 数据
     * @param [packType] 数据包类型 enum
     * @return [Boolean]
     */
    private fun validate(data: ByteArray, packType: DataPackTypeEnum): Boolean {
        // 校验包头
        val headOK =
            (packType == DataPackTypeEnum.SEND && data[0] == 0xFD.toByte() && data[1] == 0xDD.toByte()) ||
            (packType == DataPackTypeEnum.RECEIVE && data[0] == 0xFE.toByte() && data[1] == 0xEE.toByte())
        // The last byte must equal the XOR of every byte before it, header included.
        return headOK && ((data.last()) == getValidationChar(data))
    }

    /**
     * 查找数据包
     * @param [buffer] 缓冲区
     * @param [buffSize] 缓冲区已使用的大小
     * @param [packages] 查找到的全部数据包
     * @return [Int] 下次查找的起始位置
     */
    fun find(buffer: ByteArray, buffSize: Int, packages: MutableList<ByteArray>): Int {
        // Stays 0 when nothing is found, so the caller resumes scanning from the start of the
        // buffer.
        var start = 0
        var idx = findOne(buffer, buffSize, start)
        while (idx != null) {
            val data = clone(buffer, idx.first..idx.second)
            packages.add(data!!)
            // The next search starts right after this packet, so packets never overlap.
            start = idx.second + 1
            idx = findOne(buffer, buffSize, start)
        }
        return start
    }

    /**
     * 查找一个数据包
     * @param [buffer]
     * @param [buffSize]
     * @param [start]
     * @return [Pair<Int, Int>?]
     */
    private fun findOne(buffer: ByteArray, buffSize: Int, start: Int): Pair<Int, Int>? {
        var s = start

        // s through s+3 must be readable so the function code byte can be parsed.
        while (s + 3 < buffSize) {   // 至少要能读到功能码；包头为 FEEE
            if (buffer[s] == 0xFE.toByte() && buffer[s + 1] == 0xEE.toByte()) {
                // 找到包头了
                val fce = FunctionCodeEnum.parse(buffer[s + 3])
                // This is the total length, header and checksum included. DEVICE_INFO is 9 plus
                // the byte at offset 7, e.g. 0x14 there gives 29, or 0 while that byte has not
                // arrived. IDLE and SHUTDOWN are 5, other known codes are 6, and unknown codes give 0
                // and are skipped.
                val len =
                    when (fce) {
                    FunctionCodeEnum.DEVICE_INFO ->
                        if (s + 7 < buffSize) 9 + (buffer[s + 7].toInt() and 0xFF) else 0
                    FunctionCodeEnum.IDLE,
                    FunctionCodeEnum.SHUTDOWN -> 5
                    null -> 0
                    else -> 6
                }

                // 检查包尾
                // 长度不合适时跳过，继续向后查找
                val data = if (len > 0 && len <= buffSize - s) clone(buffer, s until (s + len)) else null

                // data is null when len is 0 or the packet would run past buffSize; then the scan
                // moves on by one byte.
                if (data != null) {
                    // IDLE and SHUTDOWN packets are accepted without a checksum test.
                    val chk = (fce == FunctionCodeEnum.IDLE || fce == FunctionCodeEnum.SHUTDOWN || validateReceives(data))
                    if (chk) {
                        return Pair(s, s + len - 1)
                    } else {
                        ExceptionTracer.output(this, "找到一个校验出错的包${data.toHexString()}.", 'i')
                    }
                }
            }
            // Only one byte is skipped after a rejected packet, so a header inside its bytes is
            // still found.
            ++s
        }
        return null
    }

    /**
     * 复制数组
     * @param [buffer] 原数组
     * @param [range] 要复制的部分
     * @return [ByteArray?] 子数组
     */
    private fun clone(buffer: ByteArray, range: IntRange): ByteArray? {
        // Logs and returns null if the range falls outside buffer.
        val array: ByteArray?
        try {
            array = ByteArray(range.last - range.first + 1)
            buffer.copyInto(array, 0, range.first, range.last + 1)
        } catch (e: Exception) {
            val msg = "${e.message}\n\t buffer size=${buffer.size}, range=[${range.first}..${range.last}]"
            ExceptionTracer.output(this, msg, 'e')
            return null
        }
        return array
    }

    /**
     * 异或校验，计算数据包（不含末字节）的校验码
     * @param [bytes] 数据
     * @return [Byte] 校验码
     */
    private fun getValidationChar(bytes: ByteArray): Byte {
        // XOR of bytes[0] through bytes[size-2]; the last byte is the stored checksum. An empty
        // array throws.
        var v = bytes[0]
        for (i in 1 until bytes.size - 1) {
            v = v xor bytes[i]
        }
        return v
    }
}
