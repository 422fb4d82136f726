/*
 * Holds small UI and file helpers: an OK dialog, dp-to-pixel conversion, duration formatting, card
 * image display and splitting a bitmap into tiles. showCard sets the image scaling from card.fit.
 * It then loads the file found by getFileFromAssetPack, which looks in each installed asset pack
 * location before falling back to the app's files directory.
 */
package com.zenretor.domancards.utils

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.zenretor.domancards.R
import com.zenretor.domancards.models.Card
import java.io.File
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

fun alertDialog(activity: AppCompatActivity, message: String, listener: DialogInterface.OnClickListener? = null) {
    // A finishing activity gets no dialog.
    if (!activity.isFinishing) {
        val builder = AlertDialog.Builder(activity, R.style.AppDialog)
        builder.setMessage(message)
        builder.setPositiveButton("OK", listener)
        val alert = builder.create()
        alert.show()
    }
}

fun dpToPx(context: Context, dps: Float): Int {
    val scale: Float = context.resources.displayMetrics.density
    // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density 1.5
    // gives 4.5 + 0.5, which is 5.
    return (dps * scale + 0.5f).toInt()
}

fun formatDuration(duration: Long): String {
    // Each field is a remainder after the larger units. 3,723,000 ms gives 1 h, 62 - 60 = 2 min
    // and 3723 - 3720 = 3 s, so the result is "01:02:03". Hours are not capped at 24.
    return String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
        TimeUnit.MILLISECONDS.toMinutes(duration) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
        TimeUnit.MILLISECONDS.toSeconds(duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))
}

fun showCard(context: Context, card: Card, target: ImageView) {
    if (card.fit) {
        target.scaleType = ImageView.ScaleType.FIT_CENTER
    } else {
        target.scaleType = ImageView.ScaleType.CENTER_CROP
    }
    Glide.with(context).load(getFileFromAssetPack(context, card.imageFile)).into(target)
}

fun getFileFromAssetPack(context: Context, pathName: String): File {
    val assetPackLocations = AssetPackManagerFactory.getInstance(context).packLocations
    for (assetPackLocation in assetPackLocations) {
        // The first pack location, in map order, that holds the file wins.
        val file = File(assetPackLocation.value.assetsPath(), pathName)
        if (file.exists()){
            return file
        }
    }
    // The fallback is returned even when no such file exists there.
    return File(context.filesDir, pathName)
}

fun splitBitmap(bitmap: Bitmap, chunkNumbers: Int): ArrayList<Bitmap> {
    val bitmapArray = ArrayList<Bitmap>(chunkNumbers)

    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)

    // Uses the floor of the square root, so 10 chunks gives a 3x3 grid of 9 tiles. Integer
    // division drops leftover edge pixels, so a width of 100 gives tiles 33 pixels wide.
    val rows = sqrt(chunkNumbers.toDouble()).toInt()
    val chunkHeight = bitmap.height / rows //height of each piece
    val chunkWidth = bitmap.width / rows //width of each piece

    //split into n*n pieces
    var yCoord = 0
    for (row in 0 until rows) {
        var xCoord = 0
        for (column in 0 until rows) {
            // Tiles are added row by row, left to right.
            bitmapArray.add(Bitmap.createBitmap(scaledBitmap, xCoord, yCoord, chunkWidth, chunkHeight))
            xCoord += chunkWidth
        }
        yCoord += chunkHeight
    }
    return bitmapArray
}
