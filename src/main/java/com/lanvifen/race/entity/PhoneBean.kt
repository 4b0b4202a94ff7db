/*
 * Wraps one required phone string; unlike its neighbours it is not Serializable.
 */
package com.lanvifen.race.entity

data class PhoneBean(var phone: String)
