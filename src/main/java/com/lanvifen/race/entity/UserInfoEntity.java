/*
 * Serializable user profile: account and contact strings default to empty, while systemTime and
 * the nested grade, region and bound-student objects start null.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;

/**
 * 用户详细信息
 */
public class UserInfoEntity implements Serializable {
    public String userAccount = "";
    public String realName = "";
    public String phone = "";
    public String email = "";
    public String portraitUrl = "";
    public String uid = "";
    public String faceStatus = "";
    /**
     * Held as a String here, whereas RaceHomePageEntity keeps systemTime as a long.
     */
    public String systemTime; //系统时间
    public GradeEntity grade; //年级信息
    public RegionEntity region; //地区信息
    public BindStuInfo bind_info; //绑定学生信息

    public static class GradeEntity implements Serializable {
        public String periodId; //学段id
        public String periodName;
        public String gradeId; //年级
        public String gradeName;
    }

    /**
     * RegionEntity and BindStuInfo are inner non-static classes, so creating one needs an
     * enclosing UserInfoEntity and serializing one also writes that enclosing object; GradeEntity
     * is static and has neither tie.
     */
    public class RegionEntity implements Serializable {
        public String provinceId;
        public String provinceName;
        public String cityId;
        public String cityName;
        public String countryId; //地区id
        public String countryName; //地区name
        public String schoolId; //学校id
        public String schoolName;
        public String classId; //班级id
        public String className;
        public String yxClassId;
        public String yxClassName;
    }

    public class BindStuInfo implements Serializable {
        public String ekUid;
        public String userName;
        public String provinceId;
        public String cityId;
        public String countyId;
        public String schoolId;
        public String classId;
        public String gradeId;
        public String periodId;
        public String provinceName;
        public String cityName;
        public String countyName;
        public String schoolName;
        public String className;
        public String gradeName;
        public String periodName;
        public String userPhone;
        public String niceName;
    }
}
