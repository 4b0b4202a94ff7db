package com.lanvifen.utils;

public class JsonBuilder {

    /**
     * Null JSON gives null; see JsonUtil.fromJson.
     */
    public static <T> T toObject(String json, Class<T> cls) {
        return JsonUtil.fromJson(json, cls);
    }
}
