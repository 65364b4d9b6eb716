/*
 * Names settings with single-bit flags from 0x01 to 0x400, combinable in one mask. parse accepts
 * only one exact flag, so 0x40 gives BOTTLE_INDEX while 0x48 gives null. Bits differ from
 * ParameterEnum: BOTTLE_INDEX is 0x100 there.
 */
package com.quatabex.webserver.device.enums

enum class SettingEnum(var value: Int) {
    PIPE_TYPE(0x01),                        // 2-3，当前连接的输液管的类型和模式
    SPEED_FLOW(0x02),                       // 2-1，保存为恒速配置的默认值
    SPEED_DROP(0x04),                       // 2-3，保存为点滴配置的默认值
    LIQUID_INITIAL(0x08),                   // 7-1，当前输液袋中剩余的药液量
    LIQUID_DROPPED(0x10),                   // 7-1，已经注入患者体内的药液量
    HEAT_LEVEL(0x20),                       // 2-4，加热温度档位（1~6），0表示无加热
    BOTTLE_INDEX(0x40),                     // 4-2，当前开启的药瓶索引（1~4）
    BOTTLE_TOTAL(0x80),                      // 4-1，液瓶总数（1~4）
    PATIENT_NAME(0x100),
    PATIENT_DOC_ID(0x200),
    RESERVED(0x400),

    ;

    companion object {
        fun parse(value: Int): SettingEnum? {
            for (se in values()) {
                if (se.value == value) {
                    return se
                }
            }
            return null
        }
    }
}
