/*
 * Holds one bed record with its linked patient and pump, every field nullable.
 */
package com.quatabex.webserver.entity

data class Bed(
        var ID: Int? = null,
        var Number: Int? = null,
        var InPatientNum: String? = null,
        var PumpID: Int? = null
)
