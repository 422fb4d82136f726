/*
 * Upgrades the database schema from version 23 to 24 by rebuilding the cards and translations
 * tables. Each is copied into a new table with the target layout, then the old one is dropped, the
 * copy renamed and its indexes recreated. The cards table is checked for foreign-key violations
 * before translations is rebuilt, and the spec's post-migrate hook runs last.
 */
package com.zenretor.domancards.data;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;

class DomanCardsDatabase_AutoMigration_23_24_Impl extends Migration {
  private final AutoMigrationSpec callback = new DomanCardsDatabase.AutoMigrationFrom23To24();

  public DomanCardsDatabase_AutoMigration_23_24_Impl() {
    // Room applies this migration only when opening a version 23 database as version 24.
    super(23, 24);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_cards` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `category_id` INTEGER NOT NULL, `ext_id` TEXT NOT NULL, `card_order` INTEGER NOT NULL, `extension` TEXT NOT NULL, `fit` INTEGER NOT NULL, `transparency` INTEGER NOT NULL, `game_code` INTEGER NOT NULL, `game_group` INTEGER NOT NULL, `image_file` TEXT NOT NULL, `voice_file` TEXT, FOREIGN KEY(`category_id`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
    // Ids are copied unchanged, so rows in other tables that point at them stay valid.
    db.execSQL("INSERT INTO `_new_cards` (`id`,`category_id`,`ext_id`,`card_order`,`extension`,`fit`,`transparency`,`game_code`,`game_group`,`image_file`,`voice_file`) SELECT `id`,`category_id`,`ext_id`,`card_order`,`extension`,`fit`,`transparency`,`game_code`,`game_group`,`image_file`,`voice_file` FROM `cards`");
    db.execSQL("DROP TABLE `cards`");
    db.execSQL("ALTER TABLE `_new_cards` RENAME TO `cards`");
    // Dropping the old table removed its indexes, so they are rebuilt here; duplicate ext_id
    // values make this statement fail.
    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_cards_ext_id` ON `cards` (`ext_id`)");
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_cards_category_id` ON `cards` (`category_id`)");
    // Throws if any category_id lacks a matching categories row, aborting the migration.
    DBUtil.foreignKeyCheck(db, "cards");
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_translations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ext_id` TEXT NOT NULL, `language` TEXT NOT NULL, `value` TEXT NOT NULL, `audio_file` TEXT NOT NULL)");
    db.execSQL("INSERT INTO `_new_translations` (`id`,`ext_id`,`language`,`value`,`audio_file`) SELECT `id`,`ext_id`,`language`,`value`,`audio_file` FROM `translations`");
    db.execSQL("DROP TABLE `translations`");
    db.execSQL("ALTER TABLE `_new_translations` RENAME TO `translations`");
    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_translations_ext_id_language` ON `translations` (`ext_id`, `language`)");
    callback.onPostMigrate(db);
  }
}
