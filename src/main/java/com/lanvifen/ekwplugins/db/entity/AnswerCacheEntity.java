/*
 * Room row type for answer_cache_table; all columns are inherited.
 */
package com.lanvifen.ekwplugins.db.entity;

import androidx.room.Entity;

@Entity(tableName = "answer_cache_table")
public class AnswerCacheEntity extends BaseCacheEntity {
}
