/*
 * Mutable id and name pair, both defaulting to empty strings.
 */
package com.lanvifen.race.entity

data class TagInfo(
    var id: String = "",
    var name: String = ""
)
