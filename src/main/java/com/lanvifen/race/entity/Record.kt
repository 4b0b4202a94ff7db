/*
 * Holds seven immutable fields, all defaulting to zero or empty strings.
 */
package com.lanvifen.race.entity

data class Record(
    val engine_type:Int = 0,
    val id:String = "",
    val model_id:String = "",
    val race_id:String = "",
    val stage_id:String = "",
    val text:String = "",
    val type:String = ""
)
