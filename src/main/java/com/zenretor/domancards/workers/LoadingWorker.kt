/*
 * Runs as a background job that fills the card database. It downloads a zip of card data, unpacks
 * it into the app's files folder, parses the JSON file found there into categories, cards and
 * translations, and records in settings which content is now installed. doWork picks the free
 * path, the paid path or both, based on the input data and the saved purchase flag; the free path
 * also seeds the interface translations and starts a billing query that can set that flag.
 * Progress goes both to one foreground notification and to WorkManager progress data: the download
 * fills 0–70, unpacking fills 70–98, and each path ends at 100. The notification builder made in
 * createForegroundInfo is shared by every later progress call, so setForeground has to run first.
 */
package com.zenretor.domancards.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.JsonReader
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.zenretor.domancards.R
import com.zenretor.domancards.common.LocaleApp
import com.zenretor.domancards.common.Settings
import com.zenretor.domancards.data.DomanCardsDatabase
import com.zenretor.domancards.models.Card
import com.zenretor.domancards.models.Category
import com.zenretor.domancards.models.Translation
import io.ktor.client.HttpClient
import io.ktor.client.call.receive
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.isEmpty
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.File
import java.io.FileOutputStream
import java.util.EnumMap
import java.util.zip.ZipException
import java.util.zip.ZipFile

class LoadingWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    /**
     * The worker reads and writes these flags here: FULL_VERSION_PURCHASED, FULL_VERSION,
     * ADS_DISABLED, FIRST_START and CURRENT_APP_VERSION, plus the stored download base address.
     */
    private val settings = Settings(context)
    /**
     * One manager is used both to register the channel and to repost the progress notification
     * under id 1.
     */
    private val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Assigned only in createForegroundInfo and then mutated by every progress update. Reading it
     * before doWork has called setForeground throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationBuilder: NotificationCompat.Builder
    /**
     * The archives are temporary: each load path deletes its archive before downloading and again
     * after the import.
     */
    private val freeArchiveFile = File(context.filesDir,"DomanCards.zip")
    private val paidArchiveFile = File(context.filesDir,"DomanCardsPaid.zip")
    /**
     * This file is never downloaded directly. initDatabase reads it from the files folder, which
     * is where unzipArchiveFile writes archive entries, so each archive is expected to carry it.
     */
    private val jsonFile = File(context.filesDir,"DomanCardsExt.json")
    private val domanCardsDatabase = DomanCardsDatabase.getInstance(context)
    /**
     * Read once, when the worker is constructed; that is why it must be declared after settings.
     * Archive names are appended to it directly, so a stored value has to end with a path
     * separator, e.g. base + "DomanCards.zip".
     */
    private val downloadsUrl = settings.getString(Settings.DOWNLOADS_URL, DEFAULT_DOWNLOADS_URL)

    /**
     * Any input value other than LOAD_PAID_DATA, including a missing key (which defaults to
     * LOAD_FREE_DATA), takes the free path. That path can also chain into the paid load.
     */
    override suspend fun doWork(): Result {
        return try {
            // Must come before either load path, because it creates the notification builder the
            // loads update.
            setForeground(createForegroundInfo())
            if (inputData.getInt(LOAD_DATA_TYPE, LOAD_FREE_DATA) == LOAD_PAID_DATA) {
                loadPaidData()
            } else {
                loadFreeData()
                // The flag is read after loadFreeData has finished, so its value is whatever
                // settings hold at this moment. That includes anything the billing listener has
                // already written.
                if (settings.getBoolean("FULL_VERSION_PURCHASED")) loadPaidData()
            }
            Result.success()
        } catch (error: Exception) {
            Log.e("LoadingWorker", error.toString())
            Result.failure()
        }
    }

    /**
     * Builds the low-priority, ongoing notification with a determinate bar at 0 of 100. It keeps
     * the builder so later progress calls can change its text and bar.
     */
    private fun createForegroundInfo(): ForegroundInfo {
        val channelId = applicationContext.getString(R.string.notification_channel_id)
        val title = applicationContext.getString(R.string.app_name)
        // Notification channels exist only from API 26. On older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel()
        }
        notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setTicker(title)
            .setSmallIcon(R.drawable.ic_notification)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setProgress(100, 0, false)
        // Id 1 is the same id updateNotification posts under, so each update replaces this
        // foreground notification instead of adding a new one.
        return ForegroundInfo(1, notificationBuilder.build())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val name = applicationContext.getString(R.string.notification_channel_name)
        val description = applicationContext.getString(R.string.notification_channel_description)
        val channelId = applicationContext.getString(R.string.notification_channel_id)
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
        channel.description = description
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Expects progress in 0..100, because the bar maximum is fixed at 100. Shows it as "n%" text
     * and reposts the shared builder under id 1.
     */
    internal fun updateNotification(progress: Int) {
        notificationBuilder.setContentText("$progress%")
            .setProgress(100, progress, false)
            .build()
        notificationManager.notify(1, notificationBuilder.build())
    }

    /**
     * Order matters here. Translations and the purchase check come first, then download, unpack
     * and import, and the completion flags are written only after initDatabase returns without
     * throwing.
     */
    private suspend fun loadFreeData() {
        notificationBuilder.setContentTitle(applicationContext.getString(R.string.loading_free_data))
        updateNotification(0)
        setProgressAsync(workDataOf(PROGRESS to 0))
        // Seeds the interface strings before any card data, so they are stored even when the
        // download later fails.
        initTranslations()
        // Only starts the billing connection; the method returns at once. Any
        // FULL_VERSION_PURCHASED or ADS_DISABLED write happens later, from
        // purchasesResponseListener.
        checkFullVersionPurchased()
        //загружаем базу
        freeArchiveFile.delete()
        downloadArchive(downloadsUrl + "DomanCards.zip", freeArchiveFile)
        unzipArchiveFile(freeArchiveFile)
        // Reads the JSON file that the archive just placed in the files folder.
        initDatabase()
        freeArchiveFile.delete()
        // Cleared only after a complete free import, so an earlier failure leaves FIRST_START
        // unchanged.
        settings.setBoolean("FIRST_START", false)
        // Writes the version number only when no full version is recorded. When it is recorded,
        // the paid path that follows in doWork writes it instead.
        if (!settings.getBoolean("FULL_VERSION_PURCHASED")) settings.setInt("CURRENT_APP_VERSION", 77)
        updateNotification(100)
        setProgressAsync(workDataOf(PROGRESS to 100))
    }

    /**
     * Same sequence as the free path without the translation seeding or the billing check. Used
     * directly for LOAD_PAID_DATA, or after the free load when the purchase flag is set.
     */
    private suspend fun loadPaidData() {
        notificationBuilder.setContentTitle(applicationContext.getString(R.string.loading_paid_data))
        updateNotification(0)
        setProgressAsync(workDataOf(PROGRESS to 0))
        //загружаем базу
        paidArchiveFile.delete()
        downloadArchive(downloadsUrl + "DomanCardsPaid.zip", paidArchiveFile)
        unzipArchiveFile(paidArchiveFile)
        initDatabase()
        paidArchiveFile.delete()
        // These three flags are set only after the paid archive has been fully imported.
        settings.setBoolean("ADS_DISABLED", true)
        settings.setBoolean("FULL_VERSION", true)
        settings.setInt("CURRENT_APP_VERSION", 77)
        updateNotification(100)
        setProgressAsync(workDataOf(PROGRESS to 100))
    }

    /**
     * Streams the response body straight into archiveFile. HttpClient.use closes the client and
     * the statement is executed inside its block, so the connection stays open only while reading.
     * The body is written as received, with no status-code check here.
     */
    private suspend fun downloadArchive(spec: String, archiveFile: File) {
        HttpClient().use { client ->
            client.get<HttpStatement>(spec).execute { response: HttpResponse ->
                val channel: ByteReadChannel = response.receive()
                // A response without Content-Length gives 0. In that case the branch below reports
                // 100 after every chunk instead of a fraction.
                val contentLength = response.contentLength() ?: 0L
                var count = 0L
                FileOutputStream(archiveFile).use { output ->
                    while (!channel.isClosedForRead) {
                        // Takes at most 4096 bytes per pass. The loop ends when the sender closes
                        // the channel and everything has been read.
                        val packet = channel.readRemaining(4096L)
                        while (!packet.isEmpty) {
                            val bytes = packet.readBytes()
                            count += bytes.size
                            output.write(bytes)
                            // загрузка занимает первые 70% прогресса
                            val progress = if (contentLength > 0) ((count.toDouble() / contentLength) * 70).toInt() else 100
                            updateNotification(progress)
                            setProgressAsync(workDataOf(PROGRESS to progress))
                        }
                    }
                }
            }
        }
    }

    /**
     * Extracts every entry flat into the archive's own folder, overwriting files with the same
     * name. Progress moves from 70 toward 98 by the share of entries written.
     */
    private fun unzipArchiveFile(archiveFile: File) {
        ZipFile(archiveFile).use { zip ->
            var entryCount = 0
            // The trailing separator keeps a sibling folder whose name merely starts with the same
            // text, such as "files2" next to "files", from passing the prefix check.
            val folder = archiveFile.parentFile!!.canonicalPath + File.separator
            zip.entries().asSequence().forEach { entry ->
                val file = File(archiveFile.parent, entry.name)
                // An entry name such as "../x" resolves outside the files folder. It raises
                // ZipException, which ends the job through the catch in doWork.
                if (!file.canonicalPath.startsWith(folder))
                    throw ZipException("Entry outside the target folder: ${entry.name}")
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(file)
                        .use { output ->
                            input.copyTo(output)
                        }
                }
                // For example, with 5 entries and 2 written, progress is 70 + 28 × 0.4 = 81.2,
                // truncated to 81. The last entry gives 98, and the caller then sets 100.
                entryCount++
                val progress = (70 + 28.0*(entryCount.toDouble() / zip.size())).toInt()
                updateNotification(progress)
                setProgressAsync(workDataOf(PROGRESS to progress))
            }
        }
    }

    /**
     * Walks one top-level JSON object and inserts rows as it goes, so a parse error midway leaves
     * the earlier rows in the database. Keys other than "categories" and "cards" are skipped
     * whole.
     */
    private fun initDatabase() {
        JsonReader(jsonFile.bufferedReader()).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "categories" -> {
                        reader.beginArray()
                        // Categories must come before cards in the file, because readCard finds
                        // each card's category by external id in the database.
                        while (reader.hasNext()) readCategory(reader)
                        reader.endArray()
                    }
                    "cards" -> {
                        reader.beginArray()
                        while (reader.hasNext()) readCard(reader)
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    /**
     * Builds one Card from its JSON object and inserts it. Fields not present keep the Card
     * defaults, and unknown keys are skipped.
     */
    private fun readCard(reader: JsonReader) {
        val card = Card()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> card.extId = reader.nextString()
                "extension" -> {
                    card.extension = reader.nextString()
                    // File names are built from the extId read so far, so "id" has to precede
                    // "extension" in the object. Otherwise imageFile and voiceFile use the default
                    // extId.
                    card.imageFile = card.extId + card.extension
                    card.voiceFile = card.extId + "_voice.mp3"
                }
                "gameGroup" -> card.gameGroup = reader.nextLong()
                "gameCode" -> card.gameCode = reader.nextLong()
                "fit" -> card.fit = reader.nextInt() == 1
                "transparency" -> card.transparency = reader.nextInt() == 1
                "order" -> card.order = reader.nextLong()
                "description" -> {
                    reader.beginArray()
                    // Card descriptions are stored as Translation rows keyed by the card's
                    // external id. For the same reason, "id" must come before "description".
                    while (reader.hasNext()) readTranslation(card.extId, reader)
                    reader.endArray()
                }
                "category" -> {
                    // A category id with no matching stored category makes !! throw
                    // NullPointerException, which fails the whole job.
                    val category = domanCardsDatabase.categoryDao.findByExtId(reader.nextString())!!
                    card.categoryId = category.id
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // One insert per card, made as soon as its object closes.
        domanCardsDatabase.cardDao.insert(card)
    }

    /**
     * Builds one Category; "paid" is true only for the value 1. As in readCard, "id" must precede
     * "extension" and "description" for the derived names and translation keys to use it.
     */
    private fun readCategory(reader: JsonReader) {
        val category = Category()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> category.extId = reader.nextString()
                "extension" -> {
                    category.extension = reader.nextString()
                    category.imageFile = category.extId + category.extension
                }
                "paid" -> category.paid = reader.nextInt() == 1
                "description" -> {
                    reader.beginArray()
                    while (reader.hasNext()) readTranslation(category.extId, reader)
                    reader.endArray()
                }
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Inserted immediately, so cards parsed later in the same file can find it through
        // findByExtId.
        domanCardsDatabase.categoryDao.insert(category)
    }

    /**
     * Reads one {language, value} object for the given external id and stores it as a Translation
     * row together with its derived audio file names.
     */
    private fun readTranslation(extId: String, reader: JsonReader) {
        val translation = Translation()
        translation.extId = extId
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "language" -> translation.language = reader.nextString()
                "value" -> translation.value = reader.nextString()
                else -> reader.skipValue()
            }
        }
        // Built after the loop, so the "language" key may appear anywhere in the object. For
        // example, extId "cat" and language "ru" give "cat_ru_sound.mp3" and "sound_ru_cat.3gp".
        translation.audioFile = extId + "_" + translation.language + "_sound.mp3"
        translation.recordedAudioFile = "sound_" + translation.language + "_" + extId + ".3gp"
        reader.endObject()
        domanCardsDatabase.translationDao.insert(translation)
    }

    /**
     * Inserts the interface strings. Each key gets an English row from createTranslation plus
     * Russian, Ukrainian and Portuguese rows, all written through TranslationBuilder.build.
     */
    private fun initTranslations() {
        createTranslation("app_name", "Doman Cards")
                .add(LocaleApp.RUSSIAN, "Карточки Домана")
                .add(LocaleApp.UKRAINIAN, "Картки Домана")
                .add(LocaleApp.PORTUGUESE, "Doman Cartões").build()
        createTranslation("choose_language", "Choose language")
                .add(LocaleApp.RUSSIAN, "Выберите язык")
                .add(LocaleApp.UKRAINIAN, "Оберіть мову")
                .add(LocaleApp.PORTUGUESE, "Escolha o seu idioma").build()
        createTranslation("language", "Language")
                .add(LocaleApp.RUSSIAN, "Язык")
                .add(LocaleApp.UKRAINIAN, "Мова")
                .add(LocaleApp.PORTUGUESE, "Língua").build()
        // The language-name entries use each locale's language code as their key instead of a
        // fixed text key.
        createTranslation(LocaleApp.ENGLISH.language, "English")
                .add(LocaleApp.RUSSIAN, "Английский")
                .add(LocaleApp.UKRAINIAN, "Англійська")
                .add(LocaleApp.PORTUGUESE, "Inglês").build()
        createTranslation(LocaleApp.RUSSIAN.language, "Russian")
                .add(LocaleApp.RUSSIAN, "Русский")
                .add(LocaleApp.UKRAINIAN, "Російська")
                .add(LocaleApp.PORTUGUESE, "Russo").build()
        createTranslation(LocaleApp.UKRAINIAN.language, "Ukrainian")
                .add(LocaleApp.RUSSIAN, "Украинский")
                .add(LocaleApp.UKRAINIAN, "Українська")
                .add(LocaleApp.PORTUGUESE, "Ucraniano").build()
        createTranslation(LocaleApp.PORTUGUESE.language, "Portuguese")
                .add(LocaleApp.RUSSIAN, "Португальский")
                .add(LocaleApp.UKRAINIAN, "Португальська")
                .add(LocaleApp.PORTUGUESE, "Português").build()
        createTranslation("unzipping", "Unzipping")
                .add(LocaleApp.RUSSIAN, "Разархивирование")
                .add(LocaleApp.UKRAINIAN, "Розархівація")
                .add(LocaleApp.PORTUGUESE, "Descompactando").build()
        createTranslation("choose_sorting", "Choose order")
                .add(LocaleApp.RUSSIAN, "Выберите порядок")
                .add(LocaleApp.UKRAINIAN, "Оберіть порядок")
                .add(LocaleApp.PORTUGUESE, "Escolha o pedido").build()
        createTranslation("default_sort", "By default")
                .add(LocaleApp.RUSSIAN, "По умолчанию")
                .add(LocaleApp.UKRAINIAN, "За замовчуванням")
                .add(LocaleApp.PORTUGUESE, "Por padrão").build()
        createTranslation("alphabet_sort", "By alphabet")
                .add(LocaleApp.RUSSIAN, "По алфавиту")
                .add(LocaleApp.UKRAINIAN, "По алфавіту")
                .add(LocaleApp.PORTUGUESE, "Por alfabeto").build()
        createTranslation("random_sort", "Random")
                .add(LocaleApp.RUSSIAN, "В случайном порядке")
                .add(LocaleApp.UKRAINIAN, "У випадковому порядку")
                .add(LocaleApp.PORTUGUESE, "Aleatória").build()
        createTranslation("choose_period", "Show cards every")
                .add(LocaleApp.RUSSIAN, "Показывать карточки каждые")
                .add(LocaleApp.UKRAINIAN, "Показувати картки кожні")
                .add(LocaleApp.PORTUGUESE, "Mostrar cartões a cada").build()
        createTranslation("five_period", "5 seconds")
                .add(LocaleApp.RUSSIAN, "5 секунд")
                .add(LocaleApp.UKRAINIAN, "5 секунд")
                .add(LocaleApp.PORTUGUESE, "5 segundos").build()
        createTranslation("ten_period", "10 seconds")
                .add(LocaleApp.RUSSIAN, "10 секунд")
                .add(LocaleApp.UKRAINIAN, "10 секунд")
                .add(LocaleApp.PORTUGUESE, "10 segundos").build()
        createTranslation("fifteen_period", "15 seconds")
                .add(LocaleApp.RUSSIAN, "15 секунд")
                .add(LocaleApp.UKRAINIAN, "15 секунд")
                .add(LocaleApp.PORTUGUESE, "15 segundos").build()
        createTranslation("twenty_period", "20 seconds")
                .add(LocaleApp.RUSSIAN, "20 секунд")
                .add(LocaleApp.UKRAINIAN, "20 секунд")
                .add(LocaleApp.PORTUGUESE, "20 segundos").build()
        createTranslation("settings", "Settings")
                .add(LocaleApp.RUSSIAN, "Настройки")
                .add(LocaleApp.UKRAINIAN, "Налаштування")
                .add(LocaleApp.PORTUGUESE, "Configurações").build()
        createTranslation("settings_view_mode", "View mode")
                .add(LocaleApp.RUSSIAN, "Режим просмотра")
                .add(LocaleApp.UKRAINIAN, "Режим перегляду")
                .add(LocaleApp.PORTUGUESE, "Modo de visualização").build()
        createTranslation("settings_language", "Language")
                .add(LocaleApp.RUSSIAN, "Язык")
                .add(LocaleApp.UKRAINIAN, "Мова")
                .add(LocaleApp.PORTUGUESE, "Língua").build()
        createTranslation("settings_sort", "Cards order")
                .add(LocaleApp.RUSSIAN, "Порядок расположения")
                .add(LocaleApp.UKRAINIAN, "Порядок розташування")
                .add(LocaleApp.PORTUGUESE, "Pedido de cartões").build()
        createTranslation("settings_period", "Time period")
                .add(LocaleApp.RUSSIAN, "Интервал между показами")
                .add(LocaleApp.UKRAINIAN, "Інтервал між показами")
                .add(LocaleApp.PORTUGUESE, "Período de tempo").build()
        createTranslation("settings_sounds", "Sounds")
                .add(LocaleApp.RUSSIAN, "Звуки")
                .add(LocaleApp.UKRAINIAN, "Звуки")
                .add(LocaleApp.PORTUGUESE, "Sons").build()
        createTranslation("settings_sounds_editing", "Enable sounds editing during manually cards viewing")
                .add(LocaleApp.RUSSIAN, "Включить редактирование звуков при ручном просмотре карточек")
                .add(LocaleApp.UKRAINIAN, "Включити редагування звуків при ручному перегляді карток")
                .add(LocaleApp.PORTUGUESE, "Ativar a edição de sons ao visualizar cartões manualmente").build()
        createTranslation("settings_disable_sounds_cards", "Disable sounds during cards viewing")
                .add(LocaleApp.RUSSIAN, "Выключить звуки при просмотре карточек")
                .add(LocaleApp.UKRAINIAN, "Вимкнути звуки при перегляді карток")
                .add(LocaleApp.PORTUGUESE, "Desativar sons enquanto visualiza cartões").build()
        createTranslation("settings_disable_sounds_games", "Disable sounds in games")
                .add(LocaleApp.RUSSIAN, "Выключить звуки в играх")
                .add(LocaleApp.UKRAINIAN, "Вимкнути звуки в іграх")
                .add(LocaleApp.PORTUGUESE, "Desativar sons em jogos").build()
        createTranslation("settings_disable_background_music", "Disable background music")
                .add(LocaleApp.RUSSIAN, "Выключить фоновую мелодию")
                .add(LocaleApp.UKRAINIAN, "Вимкнути фонову мелодію")
                .add(LocaleApp.PORTUGUESE, "Desativar música de fundo").build()
        createTranslation("auto_view_mode", "Slideshow")
                .add(LocaleApp.RUSSIAN, "Слайд-шоу")
                .add(LocaleApp.UKRAINIAN, "Слайд-шоу")
                .add(LocaleApp.PORTUGUESE, "Slideshow").build()
        createTranslation("manual_view_mode", "Manual view")
                .add(LocaleApp.RUSSIAN, "Ручной просмотр")
                .add(LocaleApp.UKRAINIAN, "Ручний перегляд")
                .add(LocaleApp.PORTUGUESE, "Vista manual").build()
        createTranslation("editing_view_mode", "Sounds editing")
                .add(LocaleApp.RUSSIAN, "Редактирование звуков")
                .add(LocaleApp.UKRAINIAN, "Редагування  звуків")
                .add(LocaleApp.PORTUGUESE, "Edição de sons").build()
        createTranslation("attribution_view_mode", "Attribution")
                .add(LocaleApp.RUSSIAN, "Авторы изображений")
                .add(LocaleApp.UKRAINIAN, "Автори зображень")
                .add(LocaleApp.PORTUGUESE, "Autores da imagem").build()
        createTranslation("disable_ads", "Disable ads")
                .add(LocaleApp.RUSSIAN, "Отключить рекламу")
                .add(LocaleApp.UKRAINIAN, "Відключити рекламу")
                .add(LocaleApp.PORTUGUESE, "Desativar anúncios").build()
        createTranslation("please_wait", "Please wait...")
                .add(LocaleApp.RUSSIAN, "Пожалуйста подождите...")
                .add(LocaleApp.UKRAINIAN, "Будь ласка зачекайте...")
                .add(LocaleApp.PORTUGUESE, "Por favor, espere...").build()
        createTranslation("error_purchasing", "Purchasing error")
                .add(LocaleApp.RUSSIAN, "Ошибка покупки")
                .add(LocaleApp.UKRAINIAN, "Помилка покупки")
                .add(LocaleApp.PORTUGUESE, "Erro ao comprar").build()
        createTranslation("image_license_author", "by")
                .add(LocaleApp.RUSSIAN, "от")
                .add(LocaleApp.UKRAINIAN, "від")
                .add(LocaleApp.PORTUGUESE, "por").build()
        createTranslation("image_license", "is licensed under")
                .add(LocaleApp.RUSSIAN, "лицензируется в соответствии")
                .add(LocaleApp.UKRAINIAN, "ліцензується згідно")
                .add(LocaleApp.PORTUGUESE, "está licenciado sob").build()
        createTranslation("error_purchasing_authenticity", "Purchasing error. Authentication failed.")
                .add(LocaleApp.RUSSIAN, "Ошибка покупки. Не удалось пройти аутентификацию.")
                .add(LocaleApp.UKRAINIAN, "Помилка покупки. Не вдалося пройти аутентифікацію.")
                .add(LocaleApp.PORTUGUESE, "Erro ao comprar. Falha na verificação de autenticidade.").build()
        createTranslation("purchasing_thank_you", "Thank you for the purchase!")
                .add(LocaleApp.RUSSIAN, "Спасибо за покупку!")
                .add(LocaleApp.UKRAINIAN, "Дякуємо за покупку!")
                .add(LocaleApp.PORTUGUESE, "Obrigado pela compra!").build()
        createTranslation("purchasing_thank_you_free", "Downloading completed!")
                .add(LocaleApp.RUSSIAN, "Загрузка завершена!")
                .add(LocaleApp.UKRAINIAN, "Завантаження завершено!")
                .add(LocaleApp.PORTUGUESE, "Download concluído!").build()
        createTranslation("failed_query_inventory", "Failed to query inventory")
                .add(LocaleApp.RUSSIAN, "Не удалось получить товары")
                .add(LocaleApp.UKRAINIAN, "Не вдалося отримати товари")
                .add(LocaleApp.PORTUGUESE, "Falha ao consultar o inventário").build()
        createTranslation("problem_setting_in_app", "The setting up in-app billing has failed")
                .add(LocaleApp.RUSSIAN, "Возникли проблемы при настройке встроенных покупок")
                .add(LocaleApp.UKRAINIAN, "Виникли проблеми під час налаштування вбудованих покупок")
                .add(LocaleApp.PORTUGUESE, "Problema ao configurar o faturamento no aplicativo").build()
        createTranslation("error_querying_inventory", "Error querying inventory. Another async operation is in the progress.")
                .add(LocaleApp.RUSSIAN, "Ошибка выполнения запроса. Выполняется другая асинхронная операция.")
                .add(LocaleApp.UKRAINIAN, "Помилка виконання запросу. Виконується інша асинхронна операція.")
                .add(LocaleApp.PORTUGUESE, "Erro ao consultar o inventário. Outra operação assíncrona em andamento.").build()
        createTranslation("error_launching_purchase_flow", "Error launching purchase flow. Another async operation is in the progress.")
                .add(LocaleApp.RUSSIAN, "Ошибка запуска потока покупки. Выполняется другая асинхронная операция")
                .add(LocaleApp.UKRAINIAN, "Помилка запуску потоку покупки. Виконується інша асинхронна операція.")
                .add(LocaleApp.PORTUGUESE, "Erro ao iniciar o fluxo de compra. Outra operação assíncrona em andamento.").build()
        createTranslation("ads_already_disabled", "Ads is already disabled!")
                .add(LocaleApp.RUSSIAN, "Реклама уже отключена!")
                .add(LocaleApp.UKRAINIAN, "Реклама вже відключена!")
                .add(LocaleApp.PORTUGUESE, "Anúncios já estão desativados!").build()
        createTranslation("ok", "OK")
                .add(LocaleApp.RUSSIAN, "ОК")
                .add(LocaleApp.UKRAINIAN, "ОК")
                .add(LocaleApp.PORTUGUESE, "ОК").build()
        createTranslation("cancel", "Cancel")
                .add(LocaleApp.RUSSIAN, "Отмена")
                .add(LocaleApp.UKRAINIAN, "Відміна")
                .add(LocaleApp.PORTUGUESE, "Cancelar").build()
        createTranslation("record_sound_permission", "Record sounds permission")
                .add(LocaleApp.RUSSIAN, "Разрешение на запись звуков")
                .add(LocaleApp.UKRAINIAN, "Дозвіл на запис звуків")
                .add(LocaleApp.PORTUGUESE, "Gravar permissão de sons").build()
        createTranslation("record_sound_message", "The application needs permission for record sounds")
                .add(LocaleApp.RUSSIAN, "Приложению необходимо разрешение на запись звуков")
                .add(LocaleApp.UKRAINIAN, "Додатку потрібен дозвіл для запису звуків")
                .add(LocaleApp.PORTUGUESE, "Aplicativo precisa de permissão para gravar sons").build()
        createTranslation("task_downloading_title", "Downloading paid cards...")
                .add(LocaleApp.RUSSIAN, "Загрузка платных карточек...")
                .add(LocaleApp.UKRAINIAN, "Завантаження платних карток...")
                .add(LocaleApp.PORTUGUESE, "Baixando cartões pagos...").build()
        createTranslation("task_downloading_title_free", "Downloading files...")
                .add(LocaleApp.RUSSIAN, "Загрузка файлов...")
                .add(LocaleApp.UKRAINIAN, "Завантаження файлів...")
                .add(LocaleApp.PORTUGUESE, "Baixando arquivos...").build()
        createTranslation("task_unzipping_title", "Unzipping files...")
                .add(LocaleApp.RUSSIAN, "Распаковка файлов...")
                .add(LocaleApp.UKRAINIAN, "Розархівація файлів...")
                .add(LocaleApp.PORTUGUESE, "Descompactando arquivos...").build()
        createTranslation("shop", "Shop")
                .add(LocaleApp.RUSSIAN, "Магазин")
                .add(LocaleApp.UKRAINIAN, "Магазин")
                .add(LocaleApp.PORTUGUESE, "Fazer compras").build()
        createTranslation("full_version", "Full version + Disable ads")
                .add(LocaleApp.RUSSIAN, "Полная версия + Отключение рекламы")
                .add(LocaleApp.UKRAINIAN, "Повна версія + Відключення реклами")
                .add(LocaleApp.PORTUGUESE, "Versão completa + Desativar anúncios").build()
        createTranslation("error_time_out", "An error occurred during the download: the server's timeout period has expired.")
                .add(LocaleApp.RUSSIAN, "В процессе загрузки произошла ошибка: время ожидания сервера истекло.")
                .add(LocaleApp.UKRAINIAN, "У процесі завантаження виникла помилка: час очікування сервера минув.")
                .add(LocaleApp.PORTUGUESE, "Ocorreu um erro durante o download: o período de tempo limite do servidor expirou.").build()
        createTranslation("error_server_unavailable", "An error occurred during the download: the server is unavailable.")
                .add(LocaleApp.RUSSIAN, "В процессе загрузки произошла ошибка: сервер недоступен.")
                .add(LocaleApp.UKRAINIAN, "У процесі завантаження сталася помилка: сервер недоступний.")
                .add(LocaleApp.PORTUGUESE, "Ocorreu um erro durante o download: o servidor não está disponível.").build()
        createTranslation("error_downloading", "An error occurred during download.")
                .add(LocaleApp.RUSSIAN, "В процессе загрузки произошла ошибка.")
                .add(LocaleApp.UKRAINIAN, "У процесі завантаження сталася помилка.")
                .add(LocaleApp.PORTUGUESE, "Ocorreu um erro durante o download.").build()
        createTranslation("error_unzipping", "An error occurred while unzipping the cards.")
                .add(LocaleApp.RUSSIAN, "В процессе распаковки карточек произошла ошибка.")
                .add(LocaleApp.UKRAINIAN, "В процесі розархівації карток сталася помилка.")
                .add(LocaleApp.PORTUGUESE, "Ocorreu um erro ao descompactar os cartões.").build()
        createTranslation("full_version_message", "Available only in the full version.")
                .add(LocaleApp.RUSSIAN, "Доступно только в полной версии.")
                .add(LocaleApp.UKRAINIAN, "Доступно тільки в повній версії.")
                .add(LocaleApp.PORTUGUESE, "Disponível apenas na versão completa.").build()
        createTranslation("buy", "BUY")
                .add(LocaleApp.RUSSIAN, "КУПИТЬ")
                .add(LocaleApp.UKRAINIAN, "КУПИТИ")
                .add(LocaleApp.PORTUGUESE, "COMPRAR").build()
        createTranslation("game_who_unneeded", "Who unneeded?")
                .add(LocaleApp.RUSSIAN, "Кто лишний?")
                .add(LocaleApp.UKRAINIAN, "Хто зайвий?")
                .add(LocaleApp.PORTUGUESE, "DESCOBRE O DIFERENTE").build()
        createTranslation("game_show_same", "Show the same cards")
                .add(LocaleApp.RUSSIAN, "Покажи одинаковых")
                .add(LocaleApp.UKRAINIAN, "Покажи однакових")
                .add(LocaleApp.PORTUGUESE, "ENCONTRA OS IGUAIS").build()
        createTranslation("game_where_is", "Where is?")
                .add(LocaleApp.RUSSIAN, "Покажи где?")
                .add(LocaleApp.UKRAINIAN, "Покажи де?")
                .add(LocaleApp.PORTUGUESE, "Onde é?").build()
        createTranslation("game_puzzle", "Puzzles")
                .add(LocaleApp.RUSSIAN, "Пазлы")
                .add(LocaleApp.UKRAINIAN, "Пазли")
                .add(LocaleApp.PORTUGUESE, "Quebra-cabeças").build()
        createTranslation("game_who_is_missing", "Who is missing?")
                .add(LocaleApp.RUSSIAN, "Кого не хватает?")
                .add(LocaleApp.UKRAINIAN, "Кого не вистачає?")
                .add(LocaleApp.PORTUGUESE, "DESCOBRE O QUE FALTA").build()
        createTranslation("categories_header", "Categories")
                .add(LocaleApp.RUSSIAN, "Категории")
                .add(LocaleApp.UKRAINIAN, "Категорії")
                .add(LocaleApp.PORTUGUESE, "Categorias").build()
        createTranslation("free_categories_header", "Free categories")
                .add(LocaleApp.RUSSIAN, "Бесплатные категории")
                .add(LocaleApp.UKRAINIAN, "Безкоштовні категорії")
                .add(LocaleApp.PORTUGUESE, "Categorias grátis").build()
        createTranslation("paid_categories_header", "Paid categories")
                .add(LocaleApp.RUSSIAN, "Платные категории")
                .add(LocaleApp.UKRAINIAN, "Платні категорії")
                .add(LocaleApp.PORTUGUESE, "Categorias pagas").build()
        createTranslation("games_header", "Games")
                .add(LocaleApp.RUSSIAN, "Игры")
                .add(LocaleApp.UKRAINIAN, "Ігри")
                .add(LocaleApp.PORTUGUESE, "Jogos").build()
        createTranslation("purchase_not_acknowledged","The purchase has not been acknowledged")
                .add(LocaleApp.RUSSIAN, "Покупка не подтверждена")
                .add(LocaleApp.UKRAINIAN, "Покупка не підтверджена")
                .add(LocaleApp.PORTUGUESE, "A compra não foi confirmada").build()
        createTranslation("purchase_user_cancelled","The purchase has been canceled")
                .add(LocaleApp.RUSSIAN, "Покупка отменена")
                .add(LocaleApp.UKRAINIAN, "Покупка була відменена")
                .add(LocaleApp.PORTUGUESE, "A compra foi cancelada").build()
        createTranslation("billing_disconnected", "The billing service has been disconnected")
                .add(LocaleApp.RUSSIAN, "Биллинговая служба была отключена")
                .add(LocaleApp.UKRAINIAN, "Служба білінгу була відключена")
                .add(LocaleApp.PORTUGUESE, "O serviço de cobrança foi desconectado").build()
        createTranslation("app_rate_message", "If you enjoy using this application, please take a moment to rate it. Thanks for your support!")
                .add(LocaleApp.RUSSIAN, "Если вам нравится использовать это приложение, пожалуйста, оцените его. Спасибо за поддержку!")
                .add(LocaleApp.UKRAINIAN, "Якщо вам подобається користуватися цим додатком, знайдіть хвилинку, щоб оцінити його. Дякуємо за вашу підтримку!")
                .add(LocaleApp.PORTUGUESE, "Se você gosta de usar este aplicativo, reserve um momento para avaliá-lo. Obrigado por seu apoio!").build()
        createTranslation("app_rate_rate", "Rate")
                .add(LocaleApp.RUSSIAN, "Оценить")
                .add(LocaleApp.UKRAINIAN, "Оцінити")
                .add(LocaleApp.PORTUGUESE, "Avaliar").build()
        createTranslation("app_rate_remind_me_later", "Remind me later")
                .add(LocaleApp.RUSSIAN, "Напомнить позже")
                .add(LocaleApp.UKRAINIAN, "Нагадати пізніше")
                .add(LocaleApp.PORTUGUESE, "Lembre-me mais tarde").build()
        createTranslation("app_rate_no_thanks", "No, thanks")
                .add(LocaleApp.RUSSIAN, "Нет, спасибо")
                .add(LocaleApp.UKRAINIAN, "Ні, дякую")
                .add(LocaleApp.PORTUGUESE, "Não, obrigado").build()
        createTranslation("data_loading_error", "An error has occurred while loading. Please check internet connection.")
                .add(LocaleApp.RUSSIAN, "В процессе загрузки произошла ошибка. Пожалуйста проверьте подключение интернет.")
                .add(LocaleApp.UKRAINIAN, "У процесі завантаження сталася помилка. Будь ласка перевірте підключення інтернет.")
                .add(LocaleApp.PORTUGUESE, "Ocorreu um erro ao carregar. Verifique a conexão com a Internet.").build()
    }

    /**
     * Creates the English row for a key and wraps it in a builder. Nothing is written until build
     * is called.
     */
    private fun createTranslation(key: String, def: String): TranslationBuilder {
        val translation = Translation()
        translation.extId = key
        translation.value = def
        translation.language = LocaleApp.ENGLISH.language
        return TranslationBuilder(translation)
    }

    /**
     * Given to the builder only as its required purchases listener; it ignores every update.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { _, _ -> }
    /**
     * Non-OK results are ignored and leave the flags as they were. A purchased "full_version"
     * takes precedence: the "ads" check runs only when no such purchase is found. Neither branch
     * ever clears a flag.
     */
    private val purchasesResponseListener = PurchasesResponseListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.any { sku -> sku == "full_version" } }) {
                settings.setBoolean("FULL_VERSION_PURCHASED", true)
            } else if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.skus.any { sku -> sku == "ads" } }) {
                settings.setBoolean("ADS_DISABLED", true)
            }
        }
    }
    /**
     * Declared after purchasesUpdatedListener because property initializers run top to bottom.
     * Placed above it, the builder would receive the listener before it is assigned.
     */
    private val billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build()

    /**
     * Connects and, once setup reports OK, queries in-app purchases asynchronously. The outcome
     * reaches settings only through purchasesResponseListener.
     */
    private fun checkFullVersionPurchased() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener)
                }
            }
            // A disconnect is ignored, so the flags keep whatever values they already had.
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Collects one key's translations and writes them all in a single build call.
     */
    private inner class TranslationBuilder(var defTranslation: Translation) {
        /**
         * EnumMap iterates in LocaleApp declaration order, and adding the same locale twice keeps
         * only the last value.
         */
        private val map: MutableMap<LocaleApp, String> = EnumMap(LocaleApp::class.java)

        fun add(localeApp: LocaleApp, value: String): TranslationBuilder {
            map[localeApp] = value
            return this
        }

        fun build() {
            // The English default row is inserted first, then one row per added locale, each
            // sharing the default's extId.
            domanCardsDatabase.translationDao.insert(defTranslation)
            for ((key, value) in map) {
                val translation = Translation()
                translation.extId = defTranslation.extId
                translation.language = key.language
                translation.value = value
                domanCardsDatabase.translationDao.insert(translation)
            }
        }
    }

    companion object {
        /**
         * Input-data key that selects which archive doWork loads.
         */
        const val LOAD_DATA_TYPE = "LOAD_DATA_TYPE"
        const val LOAD_FREE_DATA = 1
        const val LOAD_PAID_DATA = 2
        /**
         * Key for the 0–100 progress value published through setProgressAsync.
         */
        const val PROGRESS = "PROGRESS"
        /**
         * Used when settings hold no DOWNLOADS_URL; the archive file names are appended to it
         * directly.
         */
        const val DEFAULT_DOWNLOADS_URL = "http://downloads.example/files/"
    }
}
