/*
 * Holds the protocol's function-code table, from which CommandEnum and SignalEnum take their
 * values. Codes from 0x80 up become negative Bytes through toByte, so 0xe1 is stored as -31. Every
 * code is distinct, so parse returns a single entry or null.
 */
package com.quatabex.webserver.device.enums

enum class FunctionCodeEnum(var value: Byte) {
    IDLE(0x00.toByte()),

    OK_AND_STOP(0x7c.toByte()),
    WRONG_AND_STOP(0x7d.toByte()),
    STOP_IDLE(0x7e.toByte()),

    FINISH_SETTING(0x99.toByte()),
    OK_AND_GO_ON(0xcc.toByte()),

    GET_ALL(0xe1.toByte()),
    MODE_FLOW(0xe2.toByte()),
    MODE_DROP(0xe3.toByte()),
    MODE_MANUAL(0xe4.toByte()),
    CAPACITY(0xe8.toByte()),                // 4-2，设置输液容量J1J2
    START(0xea.toByte()),                   // 4-3，启动输液
    STOP(0xef.toByte()),
    DEVICE_INFO(0xf0.toByte()),
    SHUTDOWN(0xf1.toByte()),
    SETTING(0xfe.toByte()),                // 4-2，通用的设置命令

    ;

    companion object {
        fun parse(value: Byte): FunctionCodeEnum? {
            for (fce in values()) {
                if (fce.value == value) {
                    return fce
                }
            }
            return null
        }
    }
}
