/*
 * Carries out AnswerDao on a RoomDatabase with fixed SQL for answer_cache_table. insert binds six
 * entity fields into one compiled INSERT OR REPLACE. delete borrows a shared compiled DELETE, and
 * query maps at most one cursor row into a new entity. Each write runs in its own transaction and
 * commits only if the statement finishes without throwing.
 */
package com.lanvifen.ekwplugins.db.dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.lanvifen.ekwplugins.db.entity.AnswerCacheEntity;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;

@SuppressWarnings("unchecked")
public final class AnswerDao_Impl implements AnswerDao {
  private final RoomDatabase __db;

  /**
   * Compiled once per DAO; bind fills indexes 1 to 6 in the column order of the INSERT text, so
   * both must change together.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAnswerCacheEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public AnswerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnswerCacheEntity = new EntityInsertionAdapter<AnswerCacheEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `answer_cache_table`(`key`,`value`,`size`,`insertTime`,`lastModify`,`expireTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AnswerCacheEntity value) {
        // Null strings bind SQL NULL, since bindString takes no null.
        if (value.key == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.key);
        }
        if (value.value == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.value);
        }
        // The four long fields are always bound, so an unset field is stored as 0.
        stmt.bindLong(3, value.size);
        stmt.bindLong(4, value.insertTime);
        stmt.bindLong(5, value.lastModify);
        stmt.bindLong(6, value.expireTime);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM answer_cache_table WHERE `key` = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AnswerCacheEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAnswerCacheEntity.insert(entity);
      // Without this mark endTransaction rolls back, so a throwing insert leaves the table as it
      // was.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String key) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is borrowed here and handed back in finally, even when the delete
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null key binds NULL, and `key` = NULL is never true in SQL, so delete(null) removes no
    // rows.
    if (key == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, key);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public AnswerCacheEntity query(final String key) {
    // With LIMIT 1 and moveToFirst, only the first of several matching rows is mapped.
    final String _sql = "SELECT * FROM answer_cache_table WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // By the same NULL rule, query(null) finds no row and returns null.
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are found by name, so their order in SELECT * doesn't matter; a missing one
      // throws.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfInsertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "insertTime");
      final int _cursorIndexOfLastModify = CursorUtil.getColumnIndexOrThrow(_cursor, "lastModify");
      final int _cursorIndexOfExpireTime = CursorUtil.getColumnIndexOrThrow(_cursor, "expireTime");
      final AnswerCacheEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new AnswerCacheEntity();
        _result.key = _cursor.getString(_cursorIndexOfKey);
        _result.value = _cursor.getString(_cursorIndexOfValue);
        _result.size = _cursor.getLong(_cursorIndexOfSize);
        _result.insertTime = _cursor.getLong(_cursorIndexOfInsertTime);
        _result.lastModify = _cursor.getLong(_cursorIndexOfLastModify);
        _result.expireTime = _cursor.getLong(_cursorIndexOfExpireTime);
      } else {
        // No matching row yields null, not an empty entity.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned to Room's pool on every path.
      _cursor.close();
      _statement.release();
    }
  }
}
