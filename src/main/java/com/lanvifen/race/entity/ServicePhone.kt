/*
 * Wraps one phone string, which has no default and must be supplied.
 */
package com.lanvifen.race.entity

data class ServicePhone(
    val phone: String
)
