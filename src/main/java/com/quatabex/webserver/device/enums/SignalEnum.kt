/*
 * Lists the seven function codes treated as control signals, each taken from FunctionCodeEnum.
 * SpecialSignalConsumer calls parse to decide which packets it handles, and any other byte yields
 * null.
 */
package com.quatabex.webserver.device.enums

enum class SignalEnum(var value: Byte) {
    IDLE(FunctionCodeEnum.IDLE.value),
    OK_AND_GO_ON(FunctionCodeEnum.OK_AND_GO_ON.value),
    OK_AND_STOP(FunctionCodeEnum.OK_AND_STOP.value),
    WRONG_AND_STOP(FunctionCodeEnum.WRONG_AND_STOP.value),
    STOP_IDLE(FunctionCodeEnum.STOP_IDLE.value),
    FINISH_SETTING(FunctionCodeEnum.FINISH_SETTING.value),
    SHUTDOWN(FunctionCodeEnum.SHUTDOWN.value),
    ;

    companion object {
        fun parse(value: Byte): SignalEnum? {
            for (se in values()) {
                if (se.value == value) {
                    return se
                }
            }
            return null
        }
    }
}
