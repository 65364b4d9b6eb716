/*
 * Holds configuration values in nullable fields that all default to null, except ServerVersion,
 * which has a non-null default.
 */
package com.quatabex.webserver.entity

data class VConfig(
    var DepartmentName: String? = null,
    var TotalBeds: Int? = null,
    var TotalDevices: Int? = null,
    var AutoFillBedNumber: Int? = null,
    var RemoteDBUrl: String? = null,
    var RemoteDBAccount: String? = null,
    var RemoteDBPassword: String? = null,
    var ServerVersion: String? = ""
)
