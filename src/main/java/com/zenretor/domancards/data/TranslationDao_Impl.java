/*
 * Reads and writes translation rows, each identified by its ext_id and language, through Room.
 * Insert, update and delete-all reuse statements built once in the constructor, and each runs in
 * its own blocking transaction. findByExtId looks up one translation by both keys on the calling
 * thread. It finds columns by name, so the table's column order does not affect it.
 */
package com.zenretor.domancards.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenretor.domancards.models.Translation;

import java.util.Collections;
import java.util.List;

/**
 * Реализация DAO-интерфейса для работы с переводами.
 * <p>
 * Перевод определяется парой (ext_id, language); вставка заменяет существующий.
 *
 * @see TranslationDao
 *
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TranslationDao_Impl implements TranslationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Translation> __insertionAdapterOfTranslation;

  private final EntityDeletionOrUpdateAdapter<Translation> __updateAdapterOfTranslation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TranslationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTranslation = new EntityInsertionAdapter<Translation>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE works with the unique (ext_id, language) index: inserting a second
        // translation for the same pair deletes the first row and keeps the new one. nullif makes
        // an id of 0 insert as NULL, so SQLite assigns a fresh id. For example, inserting id 0 for
        // an existing pair leaves one row for that pair, under a new id.
        return "INSERT OR REPLACE INTO `translations` (`id`,`ext_id`,`language`,`value`,`audio_file`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Translation entity) {
        bindTranslation(statement, entity);
      }
    };
    this.__updateAdapterOfTranslation = new EntityDeletionOrUpdateAdapter<Translation>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR ABORT, a change that would duplicate another row's (ext_id, language) pair
        // throws and rolls back update's transaction. An id that matches no row changes nothing.
        return "UPDATE OR ABORT `translations` SET `id` = ?,`ext_id` = ?,`language` = ?,`value` = ?,`audio_file` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Translation entity) {
        bindTranslation(statement, entity);
        // Placeholder 6 is the WHERE id, after the five SET values from bindTranslation.
        statement.bindLong(6, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "delete from translations";
        return _query;
      }
    };
  }

  // Binds columns 1 to 5 in table order; all four strings are NOT NULL in the schema, so none gets
  // a null branch.
  private static void bindTranslation(@NonNull final SupportSQLiteStatement statement,
      @NonNull final Translation entity) {
    statement.bindLong(1, entity.getId());
    statement.bindString(2, entity.getExtId());
    statement.bindString(3, entity.getLanguage());
    statement.bindString(4, entity.getValue());
    statement.bindString(5, entity.getAudioFile());
  }

  @Override
  public long insert(final Translation translation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted row. A throw skips setTransactionSuccessful, so
      // endTransaction rolls back.
      long _result = __insertionAdapterOfTranslation.insertAndReturnId(translation);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Translation translation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The matched row count is discarded, so a missing id goes unnoticed by the caller.
      __updateAdapterOfTranslation.handle(translation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released after it, even if the
    // delete throws; cards are untouched.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public Translation findByExtId(final String extId, final String language) {
    // Both keys are needed, and with the unique (ext_id, language) index at most one row matches.
    // A null argument binds NULL, which = never matches, so the result is then null.
    final String _sql = "select * from translations where ext_id = ? and language = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (extId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extId);
    }
    _argIndex = 2;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, and a missing one throws, so the query's column order does
      // not matter here, unlike CardDao's positional reads.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExtId = CursorUtil.getColumnIndexOrThrow(_cursor, "ext_id");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfAudioFile = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_file");
      final Translation _result;
      // No matching row gives null rather than an exception.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpExtId;
        _tmpExtId = _cursor.getString(_cursorIndexOfExtId);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        final String _tmpAudioFile;
        _tmpAudioFile = _cursor.getString(_cursorIndexOfAudioFile);
        _result = new Translation(_tmpId,_tmpExtId,_tmpLanguage,_tmpValue,_tmpAudioFile);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, and the database registers it under TranslationDao, so no type converters are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
