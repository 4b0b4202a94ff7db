/*
 * Immutable holder; every field has a default, including nested Record and Text, so it builds with
 * no arguments.
 */
package com.lanvifen.race.entity

data class RaceVideoEntity(
    val title:String="",
    val id:String="",
    val timestamp:String="",
    val record: Record = Record(),
    val text:Text=Text(),
    val url:String=""
)
