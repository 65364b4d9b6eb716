/*
 * Lists the commands that carry the function-code byte of the matching FunctionCodeEnum entry.
 * parse maps a byte back by linear search and returns null for unknown bytes.
 */
package com.quatabex.webserver.device.enums

/**
 *  1-1，主动控制终端
 */
enum class CommandEnum(var value: Byte) {
    /**
     * Shares 0x99 with FINISH_SETTING and is the only entry with that byte, so parse(0x99) returns
     * it.
     */
    RESTORE_WORK_MODE(FunctionCodeEnum.FINISH_SETTING.value),   // 0x99

    /** 注意以下枚举对应的功能码 */
    /** 监视类 */
    GET_ALL(FunctionCodeEnum.GET_ALL.value),        // 监视类：通知分机发送全部数据
    /** 设置类 */
    MODE_FLOW(FunctionCodeEnum.MODE_FLOW.value),    // 0xe2
    MODE_DROP(FunctionCodeEnum.MODE_DROP.value),    // 0xe3
    MODE_MANUAL(FunctionCodeEnum.MODE_MANUAL.value),// 0xe4

    CAPACITY(FunctionCodeEnum.CAPACITY.value),      // 0xe8
    START(FunctionCodeEnum.START.value),            // 0xea
    STOP(FunctionCodeEnum.STOP.value),                  // 0xef

    SETTING(FunctionCodeEnum.SETTING.value),        // 0xfe
    ;

    companion object {
        fun parse(value: Byte): CommandEnum? {
            for (ce in values()) {
                if (ce.value == value) {
                    return ce
                }
            }
            return null
        }
    }
}
