/*
 * Bundles six mutable string fields into one Java-serializable value, with data-class equality,
 * hashing and copy over all six.
 */
package com.lanvifen.race.entity

import java.io.Serializable

/**
 * Only mid has a default, so a caller that omits it gets "0".
 */
data class RaceCollectFaceEntity(var rid: String,
                                 var sid: String,
                                 var mid: String = "0",
                                 var type: String,
                                 var info: String,
                                 var callBack: String) : Serializable
