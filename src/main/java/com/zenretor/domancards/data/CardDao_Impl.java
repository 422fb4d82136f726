/*
 * Reads and writes card rows through Room. Insert, update, delete-all and the single-card lookup
 * block the calling thread, and each write runs in its own transaction. The list queries hand a
 * Callable to CoroutinesRoom.execute and suspend the caller until the list is ready. Every read
 * maps rows by column position through readCard, so each SELECT must put the eleven cards columns
 * first and any joined translation or category columns at positions 11 to 15. The insert, update
 * and delete-all statements are built once in the constructor and reused; one-off queries take a
 * pooled RoomSQLiteQuery and release it once the cursor is closed.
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
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zenretor.domancards.common.LocaleApp;
import com.zenretor.domancards.models.Card;
import com.zenretor.domancards.models.CardWithCategory;
import com.zenretor.domancards.models.CardWithTranslation;
import com.zenretor.domancards.models.Category;
import com.zenretor.domancards.models.Translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Реализация DAO-интерфейса для работы с карточками.
 * <p>
 * Карточки объединяются с переводами по паре (ext_id, language), с категориями по category_id.
 * Во всех запросах столбцы карточки идут первыми, в порядке таблицы cards.
 *
 * @see CardDao
 *
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CardDao_Impl implements CardDao {
  // Shared head of the card-with-translation queries; the trailing space lets callers append a
  // WHERE or a further JOIN directly. The join matches only on ext_id, so each caller must filter
  // t.language itself. With the unique (ext_id, language) index, a card appears at most once per
  // language, and a card with no translation in that language drops out of the inner join.
  private static final String CARD_WITH_TRANSLATION_COLUMNS = "SELECT c.*, t.id, t.ext_id, t.language, t.value, t.audio_file FROM cards c INNER JOIN translations t ON t.ext_id = c.ext_id ";

  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Card> __insertionAdapterOfCard;

  private final EntityDeletionOrUpdateAdapter<Card> __updateAdapterOfCard;

  // Compiled DELETE reused between calls; deleteAll brackets each use with acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CardDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCard = new EntityInsertionAdapter<Card>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR REPLACE, a card whose ext_id already exists (unique index) deletes the old row
        // and inserts the new one. nullif turns an id of 0 into NULL, so SQLite assigns the next
        // AUTOINCREMENT id. For example, inserting id 0 with an existing ext_id removes the old
        // row and stores the card under a fresh, higher id.
        return "INSERT OR REPLACE INTO `cards` (`id`,`category_id`,`ext_id`,`card_order`,`extension`,`fit`,`transparency`,`game_code`,`game_group`,`image_file`,`voice_file`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Card entity) {
        bindCard(statement, entity);
      }
    };
    this.__updateAdapterOfCard = new EntityDeletionOrUpdateAdapter<Card>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With OR ABORT, a new ext_id that collides with another row makes the statement throw, so
        // update never marks its transaction successful. A Card whose id matches no row changes
        // nothing.
        return "UPDATE OR ABORT `cards` SET `id` = ?,`category_id` = ?,`ext_id` = ?,`card_order` = ?,`extension` = ?,`fit` = ?,`transparency` = ?,`game_code` = ?,`game_group` = ?,`image_file` = ?,`voice_file` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Card entity) {
        bindCard(statement, entity);
        // Placeholder 12 is the WHERE id; placeholders 1 to 11 come from bindCard, so the SET
        // writes back the same id the row is matched by.
        statement.bindLong(12, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM cards";
        return _query;
      }
    };
  }

  // Binds the eleven cards columns to placeholders 1 to 11 in table order; both the insert and the
  // update statements use it.
  private static void bindCard(@NonNull final SupportSQLiteStatement statement,
      @NonNull final Card entity) {
    statement.bindLong(1, entity.getId());
    statement.bindLong(2, entity.getCategoryId());
    statement.bindString(3, entity.getExtId());
    statement.bindLong(4, entity.getOrder());
    statement.bindString(5, entity.getExtension());
    // fit and transparency are stored as 1 or 0. readCard turns them back with != 0, and the fit =
    // 1 filters in the queries depend on this encoding.
    statement.bindLong(6, entity.getFit() ? 1 : 0);
    statement.bindLong(7, entity.getTransparency() ? 1 : 0);
    statement.bindLong(8, entity.getGameCode());
    statement.bindLong(9, entity.getGameGroup());
    statement.bindString(10, entity.getImageFile());
    // voice_file is the only nullable column, so it alone gets a null branch.
    if (entity.getVoiceFile() == null) {
      statement.bindNull(11);
    } else {
      statement.bindString(11, entity.getVoiceFile());
    }
  }

  // Reads the columns of the cards table, in its order, starting at the first column.
  private static Card readCard(@NonNull final Cursor _cursor) {
    final String _tmpVoiceFile;
    // Index 10 is voice_file, the only nullable column, so it is checked before being read.
    if (_cursor.isNull(10)) {
      _tmpVoiceFile = null;
    } else {
      _tmpVoiceFile = _cursor.getString(10);
    }
    // Positions follow the cards table: 0 id, 1 category_id, 2 ext_id, 3 card_order, 4 extension,
    // 5 fit, 6 transparency, 7 game_code, 8 game_group, 9 image_file. fit and transparency become
    // true for any nonzero value.
    return new Card(_cursor.getLong(0), _cursor.getLong(1), _cursor.getString(2),
        _cursor.getLong(3), _cursor.getString(4), _cursor.getInt(5) != 0, _cursor.getInt(6) != 0,
        _cursor.getLong(7), _cursor.getLong(8), _cursor.getString(9), _tmpVoiceFile);
  }

  // Reads every remaining row in cursor order; an empty cursor yields an empty list, not null.
  private static List<Card> readCards(@NonNull final Cursor _cursor) {
    final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      _result.add(readCard(_cursor));
    }
    return _result;
  }

  @Override
  public long insert(final Card card) {
    // Throws if called from a thread that is inside a suspending transaction, since this write
    // blocks the calling thread.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id. setTransactionSuccessful is reached only if the insert does not
      // throw, so a failed insert rolls back in endTransaction. One such failure is a category_id
      // missing from categories while foreign keys are on.
      long _result = __insertionAdapterOfCard.insertAndReturnId(card);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Card card) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The matched row count that handle returns is discarded, so the caller cannot tell whether
      // any row changed.
      __updateAdapterOfCard.handle(card);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it returns to reuse even if the delete throws. Only cards are deleted; categories and
    // translations stay.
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
  public Object getAll(@NonNull final Continuation<? super List<Card>> $completion) {
    // All cards, fit or not, in no guaranteed order, since the query has no ORDER BY.
    return queryCards(RoomSQLiteQuery.acquire("SELECT * FROM cards", 0), $completion);
  }

  @Override
  public Object getFreeAll(@NonNull final Continuation<? super List<Card>> $completion) {
    // Only cards with fit = 1 whose category has paid = 0; a card whose category row is missing is
    // left out by the IN subquery. With no ORDER BY, the order is not guaranteed.
    final String _sql = "SELECT c.* FROM cards c WHERE c.fit = 1 AND c.category_id IN (SELECT id FROM categories WHERE paid = 0)";
    return queryCards(RoomSQLiteQuery.acquire(_sql, 0), $completion);
  }

  // Shared runner for the plain card lists. CoroutinesRoom.execute runs the Callable off the
  // caller's thread without a transaction, and the cancellation signal lets a cancelled coroutine
  // abort the running query.
  private Object queryCards(final RoomSQLiteQuery _statement,
      @NonNull final Continuation<? super List<Card>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Card>>() {
      @Override
      @NonNull
      public List<Card> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readCards(_cursor);
        } finally {
          _cursor.close();
          // Each acquired query is released once its cursor closes, so a statement passed in here
          // must not be used again.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Card findByExtId(final String extId) {
    // Blocking lookup. ext_id has a unique index, so at most one row matches. A null extId binds
    // NULL, and ext_id = NULL matches nothing, so the result is then null.
    final String _sql = "SELECT * FROM cards WHERE ext_id = ?";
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
      final Card _result;
      // No matching row gives null rather than an exception.
      if (_cursor.moveToFirst()) {
        _result = readCard(_cursor);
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
  public Object getCardsWithTranslations(final String language, final long categoryId,
      @NonNull final Continuation<? super List<CardWithTranslation>> $completion) {
    // language binds to placeholder 1 and categoryId to placeholder 2. For language L and category
    // 3, this returns the fit cards of category 3 that have an L translation, sorted by
    // card_order.
    final String _sql = CARD_WITH_TRANSLATION_COLUMNS + "WHERE t.language = ? AND c.fit = 1 AND c.category_id = ? ORDER BY c.card_order";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindLanguage(_statement, language);
    _statement.bindLong(2, categoryId);
    return queryCardsWithTranslations(_statement, $completion);
  }

  @Override
  public Object getAllCardsWithTranslations(final String language,
      @NonNull final Continuation<? super List<CardWithTranslation>> $completion) {
    // Same as the per-category query without the category filter, so only one placeholder is
    // bound.
    final String _sql = CARD_WITH_TRANSLATION_COLUMNS + "WHERE t.language = ? AND c.fit = 1 ORDER BY c.card_order";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindLanguage(_statement, language);
    return queryCardsWithTranslations(_statement, $completion);
  }

  @Override
  public Object getFreeAllCardsWithTranslations(final String language,
      @NonNull final Continuation<? super List<CardWithTranslation>> $completion) {
    // The extra join to categories keeps only cards whose category has paid = 0. It adds no
    // selected columns, so the translation columns stay at positions 11 to 15.
    final String _sql = CARD_WITH_TRANSLATION_COLUMNS + "INNER JOIN categories cat ON cat.id = c.category_id WHERE t.language = ? AND c.fit = 1 AND cat.paid = 0 ORDER BY c.card_order";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindLanguage(_statement, language);
    return queryCardsWithTranslations(_statement, $completion);
  }

  // Always binds placeholder 1, so each query using it must put t.language = ? first, as the three
  // translation queries do.
  private static void bindLanguage(final RoomSQLiteQuery _statement, final String language) {
    if (language == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, language);
    }
  }

  // Runs a card-with-translation query off the caller's thread without a transaction and pairs
  // each row's card with its translation.
  private Object queryCardsWithTranslations(final RoomSQLiteQuery _statement,
      @NonNull final Continuation<? super List<CardWithTranslation>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CardWithTranslation>>() {
      @Override
      @NonNull
      public List<CardWithTranslation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CardWithTranslation> _result = new ArrayList<CardWithTranslation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Translation columns start right after the eleven cards columns: 11 id, 12 ext_id, 13
            // language, 14 value, 15 audio_file.
            final Translation _tmpTranslation = new Translation(_cursor.getLong(11), _cursor.getString(12),
                _cursor.getString(13), _cursor.getString(14), _cursor.getString(15));
            _result.add(new CardWithTranslation(readCard(_cursor), _tmpTranslation));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCardsWithCategories(
      @NonNull final Continuation<? super List<CardWithCategory>> $completion) {
    // Category columns follow the cards columns: 11 id, 12 ext_id, 13 extension, 14 paid, 15
    // image_file. The inner join drops cards whose category row is missing, and only fit = 1 cards
    // are returned.
    final String _sql = "SELECT c.*, cat.id, cat.ext_id, cat.extension, cat.paid, cat.image_file FROM cards c INNER JOIN categories cat ON cat.id = c.category_id WHERE c.fit = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Unlike the other list queries, this one runs inside a transaction, both through the true
    // flag and through the explicit begin and end below.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<CardWithCategory>>() {
      @Override
      @NonNull
      public List<CardWithCategory> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
          try {
            final List<CardWithCategory> _result = new ArrayList<CardWithCategory>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              // paid is read as true for any nonzero value.
              final Category _tmpCategory = new Category(_cursor.getLong(11), _cursor.getString(12),
                  _cursor.getString(13), _cursor.getInt(14) != 0, _cursor.getString(15));
              _result.add(new CardWithCategory(readCard(_cursor), _tmpCategory));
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

  // Delegate to the interface's default implementations.
  @Override
  public Object getCardsWithTranslations(final LocaleApp locale, final long categoryId,
      final Continuation<? super List<CardWithTranslation>> $completion) {
    return CardDao.DefaultImpls.getCardsWithTranslations(this, locale, categoryId, $completion);
  }

  @Override
  public Object getAllCardsWithTranslations(final LocaleApp locale,
      final Continuation<? super List<CardWithTranslation>> $completion) {
    return CardDao.DefaultImpls.getAllCardsWithTranslations(this, locale, $completion);
  }

  @Override
  public Object getFreeAllCardsWithTranslations(final LocaleApp locale,
      final Continuation<? super List<CardWithTranslation>> $completion) {
    return CardDao.DefaultImpls.getFreeAllCardsWithTranslations(this, locale, $completion);
  }

  // Every column maps to a long, String or boolean read directly, so no type converters are
  // listed; the database registers this list under CardDao.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
