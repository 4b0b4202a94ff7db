/*
 * Immutable holder; every field has a default, so Text() needs no arguments.
 */
package com.lanvifen.race.entity

data class Text(
    val intro_audio:String="",
    val intro_text:String="",
    val process: Process =Process(),
    val title:String="",
    val txt:String=""
)
