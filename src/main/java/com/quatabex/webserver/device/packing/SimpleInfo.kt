/*
 * Holds the fields common to unpacked packets: pump number, function code, success flag, hex dump.
 */
package com.quatabex.webserver.device.packing

open class SimpleInfo {
    var pumpID: Byte? = null // 输注泵编号
    var funID: Byte? = null
    var result: Boolean? = null    // 成功或失败
    var rawData: String? = null //这个数据包的原始数据（十六进制）
}
