/*
 * Data class holding four nullable strings, each null unless supplied.
 */
package com.quatabex.webserver.entity

data class VSetting(
    var Notice: String? = null,
    var TodayLeave: String? = null,
    var TomorrowLeave: String? = null,
    var Settings: String? = null
) {
}
