/*
 * Nests a province's cities and each city's counties as public lists, so a picker can walk from
 * province to city to county by index. Each level also keeps its parent's id and the key and
 * allkey strings. Fields are public and can be set directly, and each getter returns the field's
 * own reference, so a list that was never set comes back as null.
 */
package com.lanvifen.race.entity;

import java.util.List;

/**
 * 省市区
 */
public class ProvinceEntity {
    public String provinceId;
    public String provinceName;
    public List<CityEntity> city;
    public String key, allkey;

    public String getProvinceId() {
        return provinceId;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public List<CityEntity> getCity() {
        return city;
    }

    /**
     * A city keeps the provinceId of its parent, so it can be matched back to its province without
     * holding a ProvinceEntity.
     */
    public static class CityEntity {
        public String provinceId;
        public String cityId;
        public String cityName;
        public List<CountyEntity> county;
        public String key, allkey;

        public String getProvinceId() {
            return provinceId;
        }

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }

        public List<CountyEntity> getCounty() {
            return county;
        }

        /**
         * Innermost level: a county has no child list, only the cityId that links it upward.
         */
        public static class CountyEntity {
            public String cityId;
            public String countyId;
            public String countyName;
            public String key, allkey;

            public String getCityId() {
                return cityId;
            }

            public String getCountyId() {
                return countyId;
            }

            public String getCountyName() {
                return countyName;
            }
        }
    }
}
