/*
 * Pairs one course with its related course items; both must be supplied.
 */
package com.lanvifen.race.entity

data class CourseDetail (var courseInfo:Course,var relate:List<CourseItemEntity>)
