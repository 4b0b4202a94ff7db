package com.lanvifen.race.entity;

import com.superrecycleview.superlibrary.sidebar.bean.BaseIndexPinyinBean;

import java.io.Serializable;

/**
 * 学校，也用作省市区选择项（pickName）。The side bar sets indexTag, the letter the school is
 * filed under, from getTarget().
 */
public class SchoolEntity extends BaseIndexPinyinBean implements Serializable {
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

    public String getPickName() {
        return pickName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCountyName() {
        return countyName;
    }

    @Override
    public String getTarget() {
        return schoolName;
    }
}
