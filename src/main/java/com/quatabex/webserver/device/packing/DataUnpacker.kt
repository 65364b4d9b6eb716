/*
 * Turns a received packet into an object. unpack reads the pump number from byte 2 and the
 * function code from byte 3, and keeps a hex dump. Device-info packets then go to the private
 * unpack, which fills a DeviceInfo field by field. For command, setting and signal replies it
 * records a success flag instead. In the device-info layout, bytes 4, 5 and 6 are flag masks. The
 * flagged values follow from offset 8 in bit order, so the flags alone decide where each value
 * sits.
 */
package com.quatabex.webserver.device.packing

import com.quabenex.extension.toHexString
import com.quabenex.framework.ExceptionTracer
import com.quatabex.webserver.device.enums.CommandEnum
import com.quatabex.webserver.device.enums.ErrorCodeEnum
import com.quatabex.webserver.device.enums.FunctionCodeEnum
import com.quatabex.webserver.device.enums.ModeEnum
import com.quatabex.webserver.device.enums.ParameterEnum
import com.quatabex.webserver.device.enums.SignalEnum
import com.quatabex.webserver.device.enums.StatusEnum

import java.nio.charset.StandardCharsets

object DataUnpacker {
    /**
     * 拆包
     * @param [data] 数据包
     * @return [SimpleInfo] 对象
     */
    fun unpack(data: ByteArray): SimpleInfo {
        // Built first so both branches share pumpID, funID and rawData; the device-info branch
        // copies them into its DeviceInfo.
        val resp = SimpleInfo()

        resp.pumpID = data[2]
        resp.funID = data[3]
        resp.rawData = data.toHexString()

        val cdi = resp.funID == FunctionCodeEnum.DEVICE_INFO.value
        // Any of sig, cmd and set selects the same reply branch; the device-info test wins because
        // it is checked first.
        val sig = null != SignalEnum.parse(resp.funID!!)
        val cmd = null != CommandEnum.parse(resp.funID!!)
        val set = resp.funID == CommandEnum.SETTING.value

        return if (cdi) {
            unpack(data, resp)
        } else if (cmd || set || sig) {
            // result is set only for 6-byte replies: true when byte 4 is 0x11, false otherwise;
            // replies of other lengths keep result null.
            if (data.size == 6)
                resp.result = (data[4] == 0x11.toByte())
            resp
        } else {
            // Unrecognised codes are logged and returned with result null and no payload parsed.
            ExceptionTracer.output(this, "unpack() others: ${resp.rawData}", 'i')
            resp
        }
    }

    /**
     * 拆包 厂家设备返回的数据
     * @param [data] 数据包
     * @return [DeviceInfo] 对象
     */
    private fun unpack(data: ByteArray, resp: SimpleInfo): DeviceInfo {
        // dIdx is the read cursor; 8 skips the header, pump number, function code, the three flag
        // bytes and byte 7, which is not read here.
        val info = DeviceInfo(resp)
        var dIdx = 8

        // 参数标志位 data[4]，右端为低位
        for (i in 0..7) {
            // Bits go from low to high, so values lie in that order and a clear bit uses no bytes,
            // e.g. mask 0x05 reads the bit 0 and bit 2 values back to back.
            if (data[4].toInt() and 0xFF and (1 shl i) == (1 shl i)) {
                when {
                    (1 shl i) ==  ParameterEnum.SPEED_FLOW.value ->{ //注射速度流量
                        // Two-byte values are big-endian: 0x01 0x2C gives 300, and 0xFF 0xFF
                        // becomes -1 after toShort.
                        info.speedFlow = (((data[dIdx++]).toInt() and 0xFF shl 8)
                                or ((data[dIdx++]).toInt() and 0xFF)).toShort()
                    }
                    (1 shl i) ==  ParameterEnum.SPEED_DROP.value ->{ //注射速度
                        info.speedDrop = (((data[dIdx++]).toInt() and 0xFF shl 8)
                                or ((data[dIdx++]).toInt() and 0xFF)).toShort()
                    }
                    (1 shl i) ==  ParameterEnum.AMOUNT_INITIAL.value ->{ //注射量设置值
                        info.amountInitial = (((data[dIdx++]).toInt() and 0xFF shl 8)
                                or ((data[dIdx++]).toInt() and 0xFF)).toShort()
                    }
                    (1 shl i) ==  ParameterEnum.AMOUNT_DROPPED.value ->{ //已注射容量
                        info.amountDropped = (((data[dIdx++]).toInt() and 0xFF shl 8)
                                or ((data[dIdx++]).toInt() and 0xFF)).toShort()
                    }
                    (1 shl i) ==  ParameterEnum.HEATER_LEVEL.value ->{ //加热级别设置值
                        info.heatLevel = data[dIdx++]
                    }
                    (1 shl i) ==  ParameterEnum.REAL_TEMPERATURE.value ->{ //实测温度
                        info.realTemperature = (((data[dIdx++]).toInt() and 0xFF shl 8)
                                or ((data[dIdx++]).toInt() and 0xFF)).toShort()
                    }
                    (1 shl i) ==  ParameterEnum.REAL_SPEED_DROP.value ->{ //实测速度
                        info.realSpeedDrop = (((data[dIdx++]).toInt() and 0xFF shl 8)
                                or ((data[dIdx++]).toInt() and 0xFF)).toShort()
                    }
                    (1 shl i) ==  ParameterEnum.MODEL_PIPE.value ->{ //型号&管道
                        info.modelPipe = data[dIdx++]
                    }
                }
            }
        }

        // 参数标志位 data[5]，对应参数值左移 8 位
        for (i in 8..15) {
            // Bit i-8 of byte 5 is tested but compared as 1 shl i, so bit 0 here matches a
            // parameter value of 0x100.
            if (data[5].toInt() and 0xFF and (1 shl (i - 8)) == (1 shl (i - 8))) {
                when {
                    (1 shl i) ==  ParameterEnum.BOTTLE_INDEX.value -> {     //瓶位
                        info.bottleIndex = data[dIdx++]
                    }
                    (1 shl i) ==  ParameterEnum.BOTTLE_TOTAL.value ->{
                        info.bottleTotal = data[dIdx++]
                    }
                    (1 shl i) ==  ParameterEnum.STATUS.value ->{
                        info.status = StatusEnum.parse(data[dIdx++])
                    }
                    (1 shl i) ==  ParameterEnum.POWER.value ->{
                        info.power = data[dIdx++]
                    }
                    (1 shl i) ==  ParameterEnum.MODE.value ->{
                        info.mode = ModeEnum.parse(data[dIdx++])
                    }
                    (1 shl i) ==  ParameterEnum.MODEL.value ->{
                        info.model = data[dIdx++]
                    }
                    (1 shl i) ==  ParameterEnum.ERROR_CODE.value ->{
                        info.errorCode = ErrorCodeEnum.parse(data[dIdx++])
                    }
                }
            }
        }

        // 参数标志位 data[6]，对应参数值左移 16 位
        for (i in 16..23) {
            if (data[6].toInt() and 0xFF and (1 shl (i - 16)) == (1 shl (i - 16))) {
                when {
                    (1 shl i) ==  ParameterEnum.PATIENT_NAME.value ->{ //病人姓名
                        // Text fields are a fixed 10 bytes; any padding stays in the string and
                        // the cursor moves past all 10.
                        info.patientName = String(data, dIdx, 10, charset("GBK"))
                        dIdx += 10
                    }
                    (1 shl i) ==  ParameterEnum.PATIENT_DOC_ID.value ->{ //病人证件号
                        info.patientDocID = String(data, dIdx, 10, StandardCharsets.US_ASCII)
                        dIdx += 10
                    }
                }
            }
        }
        // Set bits with no matching ParameterEnum value do not move the cursor.
        return info
    }
}
