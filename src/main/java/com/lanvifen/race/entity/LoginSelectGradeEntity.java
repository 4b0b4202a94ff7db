/*
 * Serializable period and grade ids and names, each defaulting to an empty string instead of null.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;

/**
 * 存缓存的实体类，包含用户登录选择的年级信息
 */
public class LoginSelectGradeEntity implements Serializable {
    public String periodId = "";    //学段ID
    public String periodName = "";  //学段name
    public String gradeId = "";     //年级ID
    public String gradeName = "";     //年级name
}
