/*
 * Data class holding two nullable integers and five nullable strings, each null unless supplied.
 */
package com.quatabex.webserver.entity

data class VUser(
    var ID: Int? = null,
    var RoleID: Int? = null,
    var RoleName: String? = null,
    var Account: String? = null,
    var Name: String? = null,
    var Settings: String? = null,
    var BedRange: String? = null,
) {
}
