/*
 * Gives a device's run status as one byte, with NONE at 0x00. parse returns null for any byte
 * other than the four listed.
 */
package com.quatabex.webserver.device.enums

enum class StatusEnum(var value: Byte) {
    NONE(0x00.toByte()),

    WORKING(0x11.toByte()),
    STOP(0x55.toByte()),
    OFF(0x22.toByte()),

    ;

    companion object {
        fun parse(value: Byte): StatusEnum? {
            for (se in values()) {
                if (se.value == value) {
                    return se
                }
            }
            return null
        }
    }
}
