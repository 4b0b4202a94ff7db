/*
 * Room row type for temp_cache_table, where EkCacheManager writes entries that expire one day
 * later.
 */
package com.lanvifen.ekwplugins.db.entity;

import androidx.room.Entity;

@Entity(tableName = "temp_cache_table")
public class TempCacheEntity extends BaseCacheEntity {
}
