/*
 * Converts between JSON text and Java objects with one shared Gson instance. fromJson falls back
 * to a reflective parser when Gson rejects the text, and fromJsonList parses each array element
 * through fromJson.
 */
package com.lanvifen.plugins.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description GsonUtils
 */
public class GsonUtils {
    /**
     * Pretty printing makes toJson output multi-line, and HTML characters such as < and = are
     * written as-is instead of as unicode escapes.
     */
    private static Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * bean >>>>>>>> String
     * 将对象转变为json  字符串
     *
     * @param object
     * @return
     */
    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * String >>>>>> Bean
     * 将json 字符串转变为java对象
     *
     * @param json  json串
     * @param clazz 对应的Bean
     * @return 返回对象
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        T t = null;

        try {
            t = gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            // Only syntax errors reach the fallback, and it returns null when it fails too, so
            // callers must handle a null result.
            t = fromJsonByReflection(json, clazz);
        }

        return t;
    }

    /**
     * String >>>>>> List
     * 将json 字符串转变为java对象
     *
     * @param json  json串
     * @param clazz 对应的Bean
     * @return 返回对象
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        // Null, text shorter than three characters, or the word null in any case gives an empty
        // list, as does any array parse error.
        if (json == null || json.length() < 3 || json.toLowerCase().equals("null")) {
            return new ArrayList<>();
        }

        try {
            JSONArray array = new JSONArray(json);
            List<T> beans = new ArrayList<>(array.length());
            for (int i = 0, len = array.length(); i < len; i++) {
                // getString returns an object element as its JSON text, which fromJson then
                // parses; a null from fromJson is added as a null entry.
                beans.add(fromJson(array.getString(i), clazz));
            }
            return beans;

        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * String >>>>>> bean
     * 将 json 格式的字符串转为 bean 对象
     *
     * @param json
     * @param cls
     * @return
     */
    private static <T> T fromJsonByReflection(String json, Class<T> cls) {
        T t = null;
        // Only fields declared by cls itself are filled, not inherited ones, and cls needs an
        // accessible no-argument constructor for newInstance.
        Field[] fields = cls.getDeclaredFields();
        try {
            JSONObject object = new JSONObject(json);
            t = cls.newInstance();

            for (Field field : fields) {
                // optString yields an empty string for a missing key, so absent or empty members
                // leave the field at its default.
                if ("".equals(object.optString(field.getName()))) {
                    continue;
                }

                // 设为true表示可以直接访问私有变量
                field.setAccessible(true);
                field.set(t, getFieldValue(object, field.getName(), field.getType()));
            }

            return t;
        } catch (JSONException | IllegalAccessException | InstantiationException e) {
            return null;
        }
    }

    /**
     * 根据字段类型获取对象字段值
     *
     * @param object       源对象
     * @param fieldName    属性名成
     * @param fieldCls     字段类型
     * @param <T>
     * @return
     */
    private static <T> T getFieldValue(JSONObject object, String fieldName, Class<T> fieldCls) {
        // Primitives are read with the matching opt method; any other type is parsed recursively
        // from the member's text as a nested object.
        if (fieldCls == String.class) {
            return (T) object.optString(fieldName);
        } else if (fieldCls == int.class) {
            return (T) (Integer) object.optInt(fieldName);
        } else if (fieldCls == long.class) {
            return (T) (Long) object.optLong(fieldName);
        } else if (fieldCls == boolean.class) {
            return (T) (Boolean) object.optBoolean(fieldName);
        } else if (fieldCls == float.class) {
            return (T) (Float) (float) (object.optDouble(fieldName));
        } else if (fieldCls == double.class) {
            return (T) (Double) object.optDouble(fieldName);
        } else {
            return fromJsonByReflection(object.optString(fieldName), fieldCls);
        }
    }
}
