package com.lanvifen.race.entity

/**
 * One row of the race list: a race's title row, or one of its stages (blank title).
 */
class RaceCenterModifyEntity {
    var title: String? = null
    var periodName: String? = null
    var grade: String? = null
    var raceId: String? = null
    var stageId: String? = null
    var stageName: String? = null
    var startTime: String? = null
    var endTime: String? = null
    var machine: String? = null
    var new: String? = null
    var status: String? = null
}
