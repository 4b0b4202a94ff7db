/*
 * Room access to temp_cache_table by key: insert replaces any conflicting row, query gives the
 * first match or null, delete removes all rows with that key.
 */
package com.lanvifen.ekwplugins.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.lanvifen.ekwplugins.db.entity.TempCacheEntity;

@Dao
public interface TempDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TempCacheEntity entity);

    @Query("SELECT * FROM temp_cache_table WHERE `key` = :key LIMIT 1")
    TempCacheEntity query(String key);

    @Query("DELETE FROM temp_cache_table WHERE `key` = :key")
    void delete(String key);
}
