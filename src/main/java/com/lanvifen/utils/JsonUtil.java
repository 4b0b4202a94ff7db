/*
 * Converts between JSON text and objects with one shared Gson. When Gson rejects the syntax, it
 * falls back to an org.json walk over the class's declared fields. fromJsonList splits an array
 * and passes each element through fromJson. The reflective path recurses through optValue for
 * fields that are not primitive or String.
 */
package com.lanvifen.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    private static Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> tClass) {
        try {
            return gson.fromJson(json, tClass);
        } catch (JsonSyntaxException e) {
        }
        return fromJsonByReflection(json, tClass);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> tClass) {
        // Text shorter than three characters, such as "[]", or the text "null" in any case, gives
        // an empty list without parsing.
        if (json == null || json.length() < 3 || json.toLowerCase().equals("null")) return new ArrayList<>();
        List<T> tList;
        try {
            JSONArray jsonArray = new JSONArray(json);
            int len = jsonArray.length();
            tList = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                T model = fromJson(jsonArray.getString(i), tClass);
                tList.add(model);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tList = new ArrayList<>();
        }

        return tList;
    }

    private static <T> T fromJsonByReflection(String json, Class<T> tClass) {
        Field[] fields = tClass.getDeclaredFields();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Requires a no-argument constructor that can be called. Only fields declared by
            // tClass itself are filled, and fields whose value is missing or empty text keep their
            // defaults.
            T t = tClass.newInstance();

            for (Field field : fields) {
                if (jsonObject.optString(field.getName()).length() <= 0) continue;
                field.setAccessible(true);
                field.set(t, optValue(jsonObject, field.getName(), field.getType()));
            }
            return t;
        } catch (JSONException | IllegalAccessException | InstantiationException e) {
        }
        return null;
    }

    private static <T> T optValue(JSONObject jsonObject, String name, Class<T> tClass) {
        if (tClass == String.class) {
            return (T) jsonObject.optString(name);
        } else if (tClass == int.class) {
            return (T) Integer.valueOf(jsonObject.optInt(name));
        } else if (tClass == long.class) {
            return (T) Long.valueOf(jsonObject.optLong(name));
        } else if (tClass == boolean.class) {
            return (T) Boolean.valueOf(jsonObject.optBoolean(name));
        } else if (tClass == float.class) {
            return (T) Float.valueOf((float) jsonObject.optDouble(name));
        } else if (tClass == double.class) {
            return (T) Double.valueOf(jsonObject.optDouble(name));
        }
        // Any other type, boxed wrappers included, is parsed as a nested JSON object from the
        // value's text. The field gets null when that text is not an object.
        return fromJsonByReflection(jsonObject.optString(name), tClass);
    }
}
