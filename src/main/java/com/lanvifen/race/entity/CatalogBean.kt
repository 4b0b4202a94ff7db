/*
 * Top-level catalog chapter holding its sections. isFirst returns true so chapter rows differ from
 * section rows, count gives the number of sections, and isFold defaults to folded.
 */
package com.lanvifen.race.entity

import com.lanvifen.race.adapter.FirstItemCheck
import com.google.gson.annotations.Expose

data class CatalogBean constructor(
  val id: String,
  val title: String,
  val sections: List<CatalogSecondBean>,
  @Expose(serialize = false, deserialize = false)
  var isFold: Boolean = true
): FirstItemCheck {
  fun count(): Int {
    return sections.size
  }

  override fun isFirst(): Boolean = true

}
