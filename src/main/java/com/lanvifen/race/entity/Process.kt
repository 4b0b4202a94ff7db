/*
 * Immutable pair of strings, cur and total, each defaulting to empty.
 */
package com.lanvifen.race.entity

data class Process(
		val cur: String = "",
		val total: String = ""
)
