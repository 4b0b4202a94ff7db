/*
 * Immutable serializable record whose five strings have no defaults, so each must be supplied.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class Overname(
        val uid: String,
        val username: String,
        val type: String,
        val classname: String,
        val headerurl: String) : Serializable
