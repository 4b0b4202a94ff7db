/*
 * Serializable holder of the student account, name, password, uid and school strings, all of which
 * default to empty.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class EkwStuInfoEntity(
    var account: String = "",
    var realName: String = "",
    var password: String = "",
    var uid: String = "",
    var schoolName: String = "",
    var schoolId: String = ""
) : Serializable
