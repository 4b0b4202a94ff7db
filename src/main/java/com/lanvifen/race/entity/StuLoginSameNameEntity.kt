/*
 * Implements Serializable; serializing succeeds only if each Overname element is serializable too.
 */
package com.lanvifen.race.entity

import java.io.Serializable
import java.util.ArrayList

data class StuLoginSameNameEntity(
    val code: String,
    val ek_uid: Int,
    val overname: ArrayList<Overname>
) : Serializable
