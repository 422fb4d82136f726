/*
 * Stores and reads rows of the categories table, and builds a list that pairs each category with
 * its translation in one language plus two card counts. The constructor builds three reusable
 * statement helpers on the shared database. The blocking methods each check that they are not
 * inside a suspending transaction, then run in their own transaction. The language query instead
 * runs through Room's coroutine support, so it returns a suspend result. Insert and update bind
 * columns in the same order: id, ext_id, extension, paid, image_file.
 */
package com.zenretor.domancards.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenretor.domancards.common.LocaleApp;
import com.zenretor.domancards.models.Category;
import com.zenretor.domancards.models.CategoryWithTranslation;
import com.zenretor.domancards.models.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Реализация DAO-интерфейса для работы с категориями карточек.
 * <p>
 * Обеспечивает доступ к данным категорий и их переводам через Room.
 * Использует JOIN-запросы для объединения данных категорий с переводами.
 *
 * @see CategoryDao
 *
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CategoryDao_Impl implements CategoryDao {
  // Database that every adapter and query in this class is built on and runs against.
  private final RoomDatabase __db;

  // Insert helper, reused by insert(); its statement replaces any existing row that conflicts with
  // the new one.
  private final EntityInsertionAdapter<Category> __insertionAdapterOfCategory;

  // Update helper used by update(); it matches the row to change by the entity's id.
  private final EntityDeletionOrUpdateAdapter<Category> __updateAdapterOfCategory;

  // Shared DELETE statement, acquired and released on each deleteAll() call rather than prepared
  // every time.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CategoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCategory = new EntityInsertionAdapter<Category>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL. With an INTEGER PRIMARY KEY column, SQLite then
        // picks a fresh id. A Category with id 0 becomes a new row, while one with id 7 replaces
        // row 7 if it exists.
        return "INSERT OR REPLACE INTO `categories` (`id`,`ext_id`,`extension`,`paid`,`image_file`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Category entity) {
        // Placeholder numbers follow the column list in the query. Null strings become SQL NULL
        // rather than empty text.
        statement.bindLong(1, entity.getId());
        if (entity.getExtId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getExtId());
        }
        if (entity.getExtension() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getExtension());
        }
        final int _tmp;
        // paid is stored as 1 or 0; the read paths turn any nonzero value back into true.
        _tmp = entity.getPaid() ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.getImageFile() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getImageFile());
        }
      }
    };
    this.__updateAdapterOfCategory = new EntityDeletionOrUpdateAdapter<Category>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement. If no row has the given id,
        // nothing changes and no error is raised.
        return "UPDATE OR ABORT `categories` SET `id` = ?,`ext_id` = ?,`extension` = ?,`paid` = ?,`image_file` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Category entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getExtId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getExtId());
        }
        if (entity.getExtension() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getExtension());
        }
        final int _tmp;
        _tmp = entity.getPaid() ? 1 : 0;
        statement.bindLong(4, _tmp);
        if (entity.getImageFile() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getImageFile());
        }
        // The sixth placeholder is the WHERE id, taken from the same getter as placeholder 1, so a
        // row's id is never moved by an update.
        statement.bindLong(6, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM categories";
        return _query;
      }
    };
  }

  @Override
  public long insert(final Category category) {
    // Room rejects this blocking call when it is made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the inserted row's id. An exception skips
      // setTransactionSuccessful, so endTransaction rolls the insert back.
      long _result = __insertionAdapterOfCategory.insertAndReturnId(category);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Category category) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the count of changed rows, which this method discards; callers cannot tell
      // whether a row matched.
      __updateAdapterOfCategory.handle(category);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction begins. It is released in finally after
    // endTransaction, so it returns to the shared helper even when the delete throws.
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
  public Category findByExtId(final String extId) {
    // A null extId binds NULL, and "ext_id = NULL" is never true in SQL, so findByExtId(null)
    // always returns null.
    final String _sql = "SELECT * FROM categories WHERE ext_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (extId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, extId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so the mapping does not depend on the table's
      // column order; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExtId = CursorUtil.getColumnIndexOrThrow(_cursor, "ext_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
      final int _cursorIndexOfImageFile = CursorUtil.getColumnIndexOrThrow(_cursor, "image_file");
      final Category _result;
      // Only the first row is read. If several rows share an ext_id, the rest are ignored; with no
      // row, the result is null.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpExtId;
        if (_cursor.isNull(_cursorIndexOfExtId)) {
          _tmpExtId = null;
        } else {
          _tmpExtId = _cursor.getString(_cursorIndexOfExtId);
        }
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        final boolean _tmpPaid;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPaid);
        _tmpPaid = _tmp != 0;
        final String _tmpImageFile;
        if (_cursor.isNull(_cursorIndexOfImageFile)) {
          _tmpImageFile = null;
        } else {
          _tmpImageFile = _cursor.getString(_cursorIndexOfImageFile);
        }
        _result = new Category(_tmpId,_tmpExtId,_tmpExtension,_tmpPaid,_tmpImageFile);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Category findById(final long id) {
    // Same row-to-Category mapping as findByExtId, with the id bound as a long so no null case
    // arises.
    final String _sql = "SELECT * FROM categories WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfExtId = CursorUtil.getColumnIndexOrThrow(_cursor, "ext_id");
      final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
      final int _cursorIndexOfPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "paid");
      final int _cursorIndexOfImageFile = CursorUtil.getColumnIndexOrThrow(_cursor, "image_file");
      final Category _result;
      // Returns null when no category has this id.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpExtId;
        if (_cursor.isNull(_cursorIndexOfExtId)) {
          _tmpExtId = null;
        } else {
          _tmpExtId = _cursor.getString(_cursorIndexOfExtId);
        }
        final String _tmpExtension;
        if (_cursor.isNull(_cursorIndexOfExtension)) {
          _tmpExtension = null;
        } else {
          _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
        }
        final boolean _tmpPaid;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPaid);
        _tmpPaid = _tmp != 0;
        final String _tmpImageFile;
        if (_cursor.isNull(_cursorIndexOfImageFile)) {
          _tmpImageFile = null;
        } else {
          _tmpImageFile = _cursor.getString(_cursorIndexOfImageFile);
        }
        _result = new Category(_tmpId,_tmpExtId,_tmpExtension,_tmpPaid,_tmpImageFile);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object getCategoriesWithTranslations(final String language,
      @NonNull final Continuation<? super List<CategoryWithTranslation>> $completion) {
    // The LEFT JOIN keeps categories that lack a translation in the given language. For those
    // rows, value falls back to the category's ext_id, language and audio fall back to '', and
    // trans_id stays NULL. For example, ext_id "animals" with no match gives language "", value
    // "animals", audio "". Two translation rows with the same ext_id and language would list the
    // category twice. A null language matches nothing, so every row gets the fallbacks. The first
    // count is all cards in the category; the second counts only cards whose voice_file is
    // non-null and non-empty. Sorting by paid first puts paid=0 categories before paid=1, each
    // group ordered by id.
    final String _sql = "SELECT categories.id cat_id, categories.paid cat_paid, categories.ext_id cat_ext_id, categories.extension cat_extension, categories.image_file cat_image_file, translations.id trans_id,categories.ext_id trans_ext_id,IFNULL(translations.language, '') trans_language,IFNULL(translations.value, categories.ext_id) trans_value,IFNULL(translations.audio_file, '') trans_audio_file,(SELECT COUNT(*) FROM cards WHERE cards.category_id = categories.id) cardsCount, (SELECT COUNT(*) FROM cards WHERE cards.category_id = categories.id AND cards.voice_file IS NOT NULL AND LENGTH(cards.voice_file) > 0) cardsVoiceCount FROM categories LEFT JOIN translations ON categories.ext_id = translations.ext_id AND translations.language = ? ORDER BY categories.paid, categories.id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (language == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, language);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The true flag asks Room to run the callable in a transaction. The cancellation signal lets a
    // cancelled coroutine stop the query. The returned Object is the suspend-function result of
    // Kotlin's continuation convention.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<CategoryWithTranslation>>() {
      @Override
      @NonNull
      public List<CategoryWithTranslation> call() throws Exception {
        // The transaction is marked successful only after every row has been mapped; a failure
        // while reading rolls it back.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            // The list is sized to the cursor's row count up front, since every row yields exactly
            // one item.
            final List<CategoryWithTranslation> _result = new ArrayList<CategoryWithTranslation>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final CategoryWithTranslation _item;
              final Category _tmpCategory;
              final long _tmpId;
              // Columns are read by position, 0 to 11, in the order of the SELECT list above.
              // Reordering or inserting a column there shifts every index below.
              _tmpId = _cursor.getLong(0);
              final boolean _tmpPaid;
              final int _tmp;
              _tmp = _cursor.getInt(1);
              _tmpPaid = _tmp != 0;
              final String _tmpExtId;
              if (_cursor.isNull(2)) {
                _tmpExtId = null;
              } else {
                _tmpExtId = _cursor.getString(2);
              }
              final String _tmpExtension;
              if (_cursor.isNull(3)) {
                _tmpExtension = null;
              } else {
                _tmpExtension = _cursor.getString(3);
              }
              final String _tmpImageFile;
              if (_cursor.isNull(4)) {
                _tmpImageFile = null;
              } else {
                _tmpImageFile = _cursor.getString(4);
              }
              _tmpCategory = new Category(_tmpId,_tmpExtId,_tmpExtension,_tmpPaid,_tmpImageFile);
              final Translation _tmpTranslation;
              final long _tmpId_1;
              // trans_id is NULL when no translation matched, and is read here with no null check.
              _tmpId_1 = _cursor.getLong(5);
              final String _tmpExtId_1;
              // Column 6 is categories.ext_id, not the translation's own, so each Translation
              // carries its category's ext_id even when no translation row joined.
              if (_cursor.isNull(6)) {
                _tmpExtId_1 = null;
              } else {
                _tmpExtId_1 = _cursor.getString(6);
              }
              final String _tmpLanguage;
              if (_cursor.isNull(7)) {
                _tmpLanguage = null;
              } else {
                _tmpLanguage = _cursor.getString(7);
              }
              final String _tmpValue;
              if (_cursor.isNull(8)) {
                _tmpValue = null;
              } else {
                _tmpValue = _cursor.getString(8);
              }
              final String _tmpAudioFile;
              if (_cursor.isNull(9)) {
                _tmpAudioFile = null;
              } else {
                _tmpAudioFile = _cursor.getString(9);
              }
              _tmpTranslation = new Translation(_tmpId_1,_tmpExtId_1,_tmpLanguage,_tmpValue,_tmpAudioFile);
              final int _tmpCardsCount;
              // Both counts come from the correlated subqueries, so a category without cards gets
              // 0 rather than NULL.
              _tmpCardsCount = _cursor.getInt(10);
              final int _tmpCardsVoiceCount;
              _tmpCardsVoiceCount = _cursor.getInt(11);
              _item = new CategoryWithTranslation(_tmpCategory,_tmpTranslation,_tmpCardsCount,_tmpCardsVoiceCount);
              _result.add(_item);
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Delegates to the interface's default implementation.
  @Override
  public Object getCategoriesWithTranslations(final LocaleApp locale,
      final Continuation<? super List<CategoryWithTranslation>> $completion) {
    return CategoryDao.DefaultImpls.getCategoriesWithTranslations(this, locale, $completion);
  }

  // Returns an empty list because this class needs no type converters; paid is mapped to and from
  // an integer inline.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
