/*
 * Room access to firm_cache_table by key: insert overwrites a conflicting row, query returns the
 * first match or null, delete removes every row with that key.
 */
package com.lanvifen.ekwplugins.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.lanvifen.ekwplugins.db.entity.FirmCacheEntity;

@Dao
public interface FirmDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FirmCacheEntity entity);

    @Query("SELECT * FROM firm_cache_table WHERE `key` = :key LIMIT 1")
    FirmCacheEntity query(String key);

    @Query("DELETE FROM firm_cache_table WHERE `key` = :key")
    void delete(String key);
}
