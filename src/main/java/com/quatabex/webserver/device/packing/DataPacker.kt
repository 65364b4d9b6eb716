package com.quatabex.webserver.device.packing

import com.quabenex.extension.toBytes
import com.quatabex.webserver.device.enums.CommandEnum

/**
 * Builds Send packets: FD DD header, body, then one XOR byte over everything before it.
 */
object DataPacker {
    /**
     * 封包获取设备信息主动指令包
     */
    val PKG_GET_ALL = "FDDDFFE13E".toBytes()

    /**
     * 停止 Idle 模式的指令包
    */
    val PKG_STOP_IDLE = "FDDDFF7EA1".toBytes()

    /**
     * 结束并复位的指令包
     */
    val PKG_FINISH_AND_RESTORE = "FDDDFF9946".toBytes()

    /**
     * The checksum covers all given bytes, so they should already start with the header. An empty
     * argument throws.
     */
    fun pack(vararg bytes: Byte): ByteArray {
        val data = ArrayList<Byte>()
        addToList(data, *bytes)

        // 生成校验码
        data.add(getValidationChar(data))
        return data.toByteArray()
    }

    /**
     * 组包
     * @param [pumpId] 输注泵编号
     * @param [setting] 设置数量标志位
     * @param [data] 数据
     * @return [ByteArray] 生成的 Send 包
     */
    fun pack(pumpId: Byte, setting: Short, data: Array<Byte>): ByteArray {
        // 创建 Send 包
        val pkg = ArrayList<Byte>()
        // Layout is header, pumpId, command, setting low byte, setting high byte, data length,
        // data, checksum.
        addToList(pkg, 0xFD.toByte(), 0xDD.toByte(), pumpId, CommandEnum.SETTING.value)
        // Low byte first, e.g. setting 0x0102 gives 02 01.
        addToList(pkg, (setting%256).toByte(), (setting.toInt() shr 8).toByte())
        // The length is a single byte, so sizes above 255 wrap.
        pkg.add(data.size.toByte())
        addToList(pkg, data.toList())

        // 生成校验码
        pkg.add(getValidationChar(pkg))
        return pkg.toByteArray()
    }

    /**
     * 发送返回包
     * @param [pumpId] 输注泵编号
     * @param [cmd] 功能指令
     * @return [ByteArray] 返回包
     */
    fun packReply(pumpId: Byte, cmd: Byte): ByteArray {
        // 创建返回包
        val reply = ArrayList<Byte>()
        addToList(reply, 0xFD.toByte(), 0xDD.toByte(), pumpId, cmd)

        // 生成校验码
        reply.add(getValidationChar(reply))
        return reply.toByteArray()
    }

    /**
     * 往数组后面添加元素值
     * @param [list] 数组
     * @param [bytes] 元素的值列表
     */
    private fun addToList(list: MutableList<Byte>, vararg bytes: Byte) {
        for (b in bytes)
            list.add(b)
    }
    private fun addToList(list: MutableList<Byte>, bytes: Iterable<Byte>) {
        for (b in bytes)
            list.add(b)
    }

    /**
     * 异或校验，生成 Send 包的校验码
     * @param [bytes] 数据
     * @return [Byte] 校验码
     */
    private fun getValidationChar(bytes: List<Byte>): Byte {
        // Unlike the finder's version, this covers every byte, because the checksum is not yet in
        // the list.
        var v = bytes[0]
        for (i in 1 until bytes.size) {
            v = (v.toInt() xor bytes[i].toInt()).toByte()
        }
        return v
    }

}
