/*
 * Serializable pair of a word's text and its score, both strings; it has setters only and no
 * getters.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;

/**
 * 单词得分
 */
public class WordsDetailEntity implements Serializable {
    private String score;
    private String text;

    public void setScore(String score) {
        this.score = score;
    }

    public void setText(String text) {
        this.text = text;
    }
}
