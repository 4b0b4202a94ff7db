/*
 * Room row type for firm_cache_table, where EkCacheManager writes persistent entries without an
 * expiry.
 */
package com.lanvifen.ekwplugins.db.entity;

import androidx.room.Entity;

@Entity(tableName = "firm_cache_table")
public class FirmCacheEntity extends BaseCacheEntity {
}
