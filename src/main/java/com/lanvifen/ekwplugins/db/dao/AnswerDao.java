/*
 * Room access to answer_cache_table by key: insert replaces a conflicting row, query gives the
 * first match or null, delete drops all rows with that key.
 */
package com.lanvifen.ekwplugins.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.lanvifen.ekwplugins.db.entity.AnswerCacheEntity;

@Dao
public interface AnswerDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AnswerCacheEntity entity);

    @Query("SELECT * FROM answer_cache_table WHERE `key` = :key LIMIT 1")
    AnswerCacheEntity query(String key);

    @Query("DELETE FROM answer_cache_table WHERE `key` = :key")
    void delete(String key);
}
