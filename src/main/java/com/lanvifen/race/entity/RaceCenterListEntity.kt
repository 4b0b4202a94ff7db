/*
 * Immutable record pairing race, period and grade ids and names with a content list.
 */
package com.lanvifen.race.entity

data class RaceCenterListEntity(
        val title: String,
        val raceId: String,
        val periodId: String,
        val periodName: String,
        val gradeId: String,
        val gradeName: String,
        val content: List<Content>
)
