/*
 * Stage record with name, id, times and flags, all stored as Strings.
 */
package com.lanvifen.race.entity

data class Content(
    val stageName:String,
    val stageId:String,
    val startTime:String,
    val endTime:String,
    val isNew:String,
    val isMachine:String,
    val status:String
)
