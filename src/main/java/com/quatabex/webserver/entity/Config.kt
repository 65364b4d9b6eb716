/*
 * Holds one department's configuration: identity and activation, bed and device capacity, and
 * remote database connection details, each field defaulting to null.
 */
package com.quatabex.webserver.entity

data class Config(
        var ID: Int? = null,
        var DepartmentName: String? = null,
        var ActivationCode: String? = null,
        var TotalBeds: Int? = null,
        var TotalDevices: Int? = null,
        var AutoFillBedNumber: Int? = null,
        var RemoteDBUrl: String? = null,
        var RemoteDBAccount: String? = null,
        var RemoteDBPassword: String? = null
)
