/*
 * Serializes any object to indented JSON with Gson, leaving characters such as < and > unescaped.
 */
package com.lanvifen.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PrettyJsonUtil {
    private static Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static String toPrettyJson(Object object) {
        return gson.toJson(object);
    }
}
