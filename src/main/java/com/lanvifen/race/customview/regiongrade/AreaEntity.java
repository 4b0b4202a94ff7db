package com.lanvifen.race.customview.regiongrade;

import java.io.Serializable;

/**
 * Every field defaults to an empty string rather than null, so readers can compare fields without
 * null checks.
 */
public class AreaEntity implements Serializable {
    public String id = "";// 区域地区ID或者年级ID

    public String name = "";// 名称

    public String key = "";// 查询名称

    public String allkey = "";// 查询关键词

    public String cityId = "";    //所在市ID
    public String cityName = "";  //所在市名称

    public String provinceId = "";    //所在省ID
    public String provinceName = "";  //所在省名称

    public String countyId = "";      //所在区县ID
    public String countyName = "";    //所在区县名称

    public String periodId = "";      //所在学段ID
    public String periodName = "";    //所在学段名称

    public String gradeId = "";       //所在年级ID
    public String gradeName = "";     //所在年级名称

}
