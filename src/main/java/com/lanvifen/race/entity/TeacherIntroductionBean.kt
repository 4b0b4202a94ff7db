/*
 * Immutable pair where description is required and img defaults to empty.
 */
package com.lanvifen.race.entity

data class TeacherIntroductionBean(val description: String, val img: String = "")
