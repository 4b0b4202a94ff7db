package com.lanvifen.race.entity;

import java.io.Serializable;

/**
 * 学校，也用作省市区选择项（pickName）。The side bar sets indexTag, the letter the school is
 * filed under, from getTarget().
 */
public class SchoolEntity implements Serializable {
    public String provinceId;
    public String cityId;
    public String countyId;
    public String pickName;
    public String provinceName;
    public String cityName;
    public String countyName;
    public String schoolId;
    public String schoolName;
    public int section; //1 小学 2 初中 3 高中
    private String indexTag;

    public String getPickName() {
        return pickName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCountyName() {
        return countyName;
    }

    public String getTarget() {
        return schoolName;
    }

    public String getIndexTag() {
        return indexTag;
    }

    public void setIndexTag(String indexTag) {
        this.indexTag = indexTag;
    }
}
