/*
 * Serializable paper record whose four string fields all default to empty.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class Book constructor(
  val paperNum: String = "",
  val questionNum: String = "",
  val process:String="",
  val url: String = ""
): Serializable
