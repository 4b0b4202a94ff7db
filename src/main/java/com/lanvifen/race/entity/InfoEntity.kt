/*
 * Immutable Serializable pair of the intor and rule strings, both empty by default.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class InfoEntity(val intor: String = "", val rule: String = "") : Serializable
