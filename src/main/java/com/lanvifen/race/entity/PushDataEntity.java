/*
 * Push payload pairing an activity-name string with a string-to-string map.
 */
package com.lanvifen.race.entity;

import java.util.Map;

public class PushDataEntity {
    public String android_act_name = "";
    public Map<String, String> data;
}
