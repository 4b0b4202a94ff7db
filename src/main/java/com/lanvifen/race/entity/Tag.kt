/*
 * Groups four mutable TagInfo lists; none has a default, so all are required.
 */
package com.lanvifen.race.entity

data class Tag(
    var grade: List<TagInfo>,
    var area: List<TagInfo>,
    var teach: List<TagInfo>,
    var custom: List<TagInfo>
)
