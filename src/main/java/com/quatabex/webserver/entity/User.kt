/*
 * Holds one user record as a data class whose nullable fields all default to null.
 */
package com.quatabex.webserver.entity

data class User(
    var ID: Int? = null,
    var RoleID: Int? = null,
    var Account: String? = null,
    var Password: String? = null,
    var Name: String? = null,
    var Settings: String? = null,
    var BedRange: String? = null
)
