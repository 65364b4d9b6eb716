/*
 * Lists fault codes as single bytes, NONE at 0x00 and the rest from 0x70 to 0x80. parse searches
 * linearly and returns null for any other byte.
 */
package com.quatabex.webserver.device.enums

/**
 *  各种故障错误代码
 */
enum class ErrorCodeEnum(var value: Byte) {
    NONE(0x00.toByte()),

    OK(0x70.toByte()),
    LEAKS(0x71.toByte()),
    NO_LIQUID(0x72.toByte()),               // 1-4，无液滴通过
    FINISHED(0x73.toByte()),
    LOW_BATTERY(0x74.toByte()),
    MOTOR_FAULT(0x75.toByte()),
    GATE_OPENED(0x76.toByte()),
    BUBBLES(0x77.toByte()),
    BLOCKED(0x78.toByte()),
    BAD_BATTERY(0x79.toByte()),
    PUMP_HALT(0x7A.toByte()),
    PIPE_CROOKED(0x7B.toByte()),
    DROP_SENSOR_ERROR(0x7c.toByte()),
    PAUSE_TIMEOUT(0x7d.toByte()),
    WRONG_PIPE(0x7e.toByte()),
    SPEED_ABNORMAL(0x7f.toByte()),          // 速度分布异常
    /**
     * 0x80 lies outside the signed Byte range, so toByte wraps it to -128, and parse matches it
     * only when given that raw byte.
     */
    RESERVED(0x80.toByte()),
    ;

    companion object {
        fun parse(value: Byte): ErrorCodeEnum? {
            for (ece in values()) {
                if (ece.value == value) {
                    return ece
                }
            }
            return null
        }
    }
}
