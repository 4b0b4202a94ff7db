/*
 * Serializable record for a race home page: race and stage ids and names, system time, an info
 * object and a race list.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class RaceHomePageNewEntity(
    val raceName: String = "",
    val stageName: String = "",
    val raceId: String = "",
    val stageId: String = "",
    val systemTime: String = "",
    val faceCollect: String = "",
    val raceCurrentStage: String = "",
    val info: InfoEntity,
    val race: MutableList<RaceEntity>
) : Serializable
