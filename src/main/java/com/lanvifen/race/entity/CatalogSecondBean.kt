/*
 * Second-level catalog section with links, video URLs and unlock time. Its isFirst returns false,
 * which separates it from chapter rows through FirstItemCheck. Only practiceStatus and isLast can
 * change.
 */
package com.lanvifen.race.entity

import com.lanvifen.race.adapter.FirstItemCheck

class CatalogSecondBean constructor(
  val id: String,
  val isFree: Boolean,
  val title: String,
  val type: String,
  val unlockTime: String,
  val content: String,
  val practiceLink: String,
  val historyLink: String,
  val videoUrls: ArrayList<String>,
  var practiceStatus: Int,
  val isStart : Boolean,
  var isLast : Boolean
): FirstItemCheck {
  override fun isFirst(): Boolean = false

}
