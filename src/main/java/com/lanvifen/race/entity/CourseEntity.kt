/*
 * Holds a list of course items plus paging counters that default to zero.
 */
package com.lanvifen.race.entity

data class CourseEntity (
    var currentPage: Int = 0,
    var list: ArrayList<CourseItemEntity>,
    var size: Int = 0,
    var totalItem: Int = 0,
    var totalPage: Int = 0
)
