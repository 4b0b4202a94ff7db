/*
 * Serializable record of one race: times, status, score, address, tip, media URL lists and a book.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class RaceEntity(
    val url: String = "",
    val title: String = "",
    val level: String = "",
    val curStatus: String = "",
    val startTime: String = "",
    val endTime: String = "",
    val totalTime: String = "",
    val score: String = "",
    val haveEntryRace: String = "",
    val userAutoSubmitTime: String = "",
    val address: String = "",
    val tip: String = "",
    val videoUrls: MutableList<String>,
    val soundRecordUrls: MutableList<String>,
    val book: Book

) : Serializable
