/*
 * Columns shared by the cache tables; EkCacheManager fills size with the UTF-8 byte length and
 * keeps insertTime when an entry is overwritten.
 */
package com.lanvifen.ekwplugins.db.entity;

import androidx.annotation.NonNull;
import androidx.room.PrimaryKey;

/**
 * 三张缓存表共用的列
 */
public abstract class BaseCacheEntity {
    @PrimaryKey
    @NonNull
    public String key = "";
    public String value;
    public long size;
    public long insertTime;
    public long lastModify;
    /**
     * 过期时间，0 表示不过期
     */
    public long expireTime;
}
