/*
 * Mutable record of a student's login and school details, all strings defaulting to empty, so a
 * no-argument instance can be filled field by field.
 */
package com.lanvifen.race.entity

import java.io.Serializable

data class LoginStuEntity(
	var realName: String = "",
	var userName: String = "",
	var nickName: String = "",
	var psw: String = "",
	var provinceName: String = "",
	var cityName: String = "",
	var countyName: String = "",
	var schoolName: String = "",
	var schoolId: String = "",
	var className: String = ""
) : Serializable
