/*
 * Wraps one private SharedPreferences file in typed getters and setters, with the key names
 * gathered in the companion object, and looks up translated strings from the database. Enums are
 * stored as their constant names, so getEnum and setEnum must be used in pairs on the same key.
 * getTranslation reads the LOCALE_APP setting to choose a language code, then runs the query on
 * the IO dispatcher while the caller waits.
 */
package com.zenretor.domancards.common

import android.content.Context
import android.content.SharedPreferences
import com.zenretor.domancards.R
import com.zenretor.domancards.data.DomanCardsDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class Settings(context: Context) {

    /**
     * Only the translation lookups below use this database.
     */
    private val domanCardsDatabase: DomanCardsDatabase = DomanCardsDatabase.getInstance(context)

    /**
     * The getter is public because the inline getEnum reads this property at its call sites; the
     * private setter stops other classes from replacing the file.
     */
    var sharedPreferences: SharedPreferences = context.getSharedPreferences(context.getString(R.string.app_preferences), Context.MODE_PRIVATE)
        private set

    fun getBoolean(setting: String, defValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(setting, defValue)
    }

    fun getInt(setting: String, defValue: Int = 0): Int {
        return sharedPreferences.getInt(setting, defValue)
    }

    fun getLong(setting: String, defValue: Long = 0L): Long {
        return sharedPreferences.getLong(setting, defValue)
    }

    fun getString(setting: String, defValue: String? = null): String? {
        return sharedPreferences.getString(setting, defValue)
    }

    inline fun <reified T : Enum<T>> getEnum(setting: String, defValue: T): T {
        // The default only covers a missing key. A stored name that matches no constant of T makes
        // enumValueOf throw IllegalArgumentException.
        val value = sharedPreferences.getString(setting, defValue.name) ?: defValue.name
        return enumValueOf(value)
    }

    fun <T : Enum<T>> setEnum(setting: String, value: T) {
        setString(setting, value.name)
    }

    fun setString(setting: String, value: String) {
        // apply() updates the in-memory values at once and writes to disk asynchronously, so a get
        // right after a set sees the new value.
        sharedPreferences.edit().putString(setting, value).apply()
    }

    fun setInt(setting: String, value: Int) {
        sharedPreferences.edit().putInt(setting, value).apply()
    }

    fun setLong(setting: String, value: Long) {
        sharedPreferences.edit().putLong(setting, value).apply()
    }

    fun setBoolean(setting: String, value: Boolean = false) {
        sharedPreferences.edit().putBoolean(setting, value).apply()
    }

    // Falls back to the key itself when no translation is stored
    private suspend fun getTranslation(key: String, localeApp: LocaleApp): String {
        // Moves the DAO query onto the IO thread pool.
        return withContext(Dispatchers.IO) {
            domanCardsDatabase.translationDao
                .findByExtId(key, localeApp.language)?.value ?: key
        }
    }

    fun getTranslation(key: String): String {
        // Blocks the calling thread until the lookup finishes. A stored "RUSSIAN" gives the code
        // "ru", and with nothing stored ENGLISH ("en") is used. An unknown stored name makes
        // valueOf throw.
        return runBlocking { getTranslation(key, LocaleApp.valueOf(sharedPreferences.getString(LOCALE_APP, LocaleApp.ENGLISH.name) ?: LocaleApp.ENGLISH.name)) }
    }

    companion object {
        const val FIRST_START = "FIRST_START"
        const val LOCALE_APP = "LOCALE_APP"
        const val TIME_PERIOD = "TIME_PERIOD"
        const val VIEW_MODE_APP = "VIEW_MODE_APP"
        const val CARDS_SORT = "CARDS_SORT"
        const val SELECTED_CATEGORY_ID = "SELECTED_CATEGORY_ID"
        const val CURRENT_APP_VERSION = "CURRENT_APP_VERSION"
        const val SOUNDS_CARDS_DISABLED = "SOUNDS_CARDS_DISABLED"
        const val SOUNDS_GAMES_DISABLED = "SOUNDS_GAMES_DISABLED"
        const val BACKGROUND_MUSIC_DISABLED = "BACKGROUND_MUSIC_DISABLED"

        const val APP_RATE_DISABLED = "APP_RATE_DISABLED"
        const val APP_RATE_LAUNCH_COUNT = "APP_RATE_LAUNCH_COUNT"
        const val APP_RATE_DATE_FIRST_LAUNCH = "APP_RATE_DATE_FIRST_LAUNCH"

        const val FULL_VERSION = "FULL_VERSION"
        const val ADS_DISABLED = "ADS_DISABLED"

        // Base address of the downloads server (DomanCards.zip, DomanCardsPaid.zip)
        const val DOWNLOADS_URL = "DOWNLOADS_URL"
    }
}
