/*
 * Read-only holder of a race's title, grade name and join count; joinNum is a string, not a
 * number.
 */
package com.lanvifen.race.entity;

public class RaceDetailsEntity {
    private String title;
    private String gradeName;
    private String joinNum;

    public String getTitle() {
        return title;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getJoinNum() {
        return joinNum;
    }
}
