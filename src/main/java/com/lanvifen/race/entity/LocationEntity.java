package com.lanvifen.race.entity;

/**
 * Plain holder; latitude and longitude default to 0.0 when never set.
 */
public class LocationEntity {
    public String addrStr; // 详细描述字符串
    public String city;    //市级名称
    public String cityCode; //市级编号
    public String country; //国家名称
    public String countryCode; //国家编号
    public String district;   //区县名称
    public double latitude;  //纬度
    public double longitude;  //经度
    public String province; //省份名称
}
