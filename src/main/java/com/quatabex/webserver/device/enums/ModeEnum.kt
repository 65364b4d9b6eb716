/*
 * Lists working modes as bytes 0x31 to 0x36, with NONE at 0x00. parse maps a byte back to its
 * mode, or returns null for any other byte.
 */
package com.quatabex.webserver.device.enums

enum class ModeEnum(var value: Byte) {
    NONE(0x00.toByte()),

    SPEED_DROP(0x31.toByte()),           // 2-3，点滴速度模式
    SPEED_FLOW(0x32.toByte()),           // 2-1，流速模式

    MANUAL(0x33.toByte()),

    TIME(0x34.toByte()),
    CONSTANT(0x35.toByte()),         // 恒速
    INTERMITTENT(0x36.toByte()),

    ;

    companion object {
        fun parse(value: Byte): ModeEnum? {
            for (me in values()) {
                if (me.value == value) {
                    return me
                }
            }
            return null
        }
    }
}
