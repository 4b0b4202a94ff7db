/*
 * Plain data class for one course, whose scalar fields default to empty strings or false.
 */
package com.lanvifen.race.entity

data class Course (
    var currentCost:String = "",
    var detailImg:String = "",
    var id:String = "",
    var isFree:Boolean = false,
    var isPurchased:Boolean = false,
    var joinNum:String = "",
    var originCost:String = "",
    var publicizeImg:String = "",
    var purchaseNum:String = "",
    var sectionNum:String = "",
    var startTime:String = "",
    var title:String = "",
    var tags:Tag,
    var teacherList:List<TeacherIntroductionBean>,
    var parts:List<CatalogBean>)
