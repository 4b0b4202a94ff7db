/*
 * Carries course item values as plain strings, including the costs, counts and start time, plus
 * two boolean flags; each property defaults to empty or false.
 */
package com.lanvifen.race.entity

data class CourseItemEntity(
    var currentCost: String = "",
    var id: String = "",
    var isFree: Boolean = false,
    var isPurchased: Boolean = false,
    var joinNum: String = "",
    var orderCost: String = "",
    var originCost: String = "",
    var publicizeImg: String = "",
    var sectionNum: String = "",
    var startTime: String = "",
    var title: String = ""
)
