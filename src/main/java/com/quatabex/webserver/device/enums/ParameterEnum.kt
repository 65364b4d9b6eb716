/*
 * Names parameters with single-bit flags, so several can be combined in one Int mask. parse
 * matches only an exact single flag: a combined mask such as 0x03 (MODEL_PIPE plus SPEED_FLOW)
 * returns null.
 */
package com.quatabex.webserver.device.enums

/**
 *  参数位标志，每项占一位
 */
enum class ParameterEnum(var value: Int) {
    MODEL_PIPE(0x01),
    SPEED_FLOW(0x02),
    SPEED_DROP(0x04),
    AMOUNT_INITIAL(0x08),
    AMOUNT_DROPPED(0x10),
    HEATER_LEVEL(0x20),
    REAL_TEMPERATURE(0x40),
    REAL_SPEED_DROP(0x80),
    BOTTLE_INDEX(0x100),
    BOTTLE_TOTAL(0x200),
    STATUS(0x400),
    POWER(0x800),
    MODE(0x1000),
    MODEL(0x2000),
    ERROR_CODE(0x4000),
    RESERVED0(0x8000),
    PATIENT_NAME(0x10000),
    PATIENT_DOC_ID(0x20000),
    RESERVED1(0x40000),
    ;

    companion object {
        fun parse(value: Int): ParameterEnum? {
            for (pe in values()) {
                if (pe.value == value) {
                    return pe
                }
            }
            return null
        }
    }
}
