/*
 * Data holder pairing an id and name with a mutable isClick flag that defaults to false.
 */
package com.lanvifen.race.entity

data class YXClass(val id: String, val name: String, var isClick: Boolean = false)
