/*
 * On the IO dispatcher, reads an image from a content URI and downsamples it until each side is at
 * most 1024 pixels. It then writes it as a quality-85 JPEG to a new temp file in the cache
 * directory and returns that File.
 */
package com.renvoro.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

internal class UploadPhotoDecodeCoroutine(
    private val activity: CommunityActivity,
    private val uri: Uri,
) {
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
        // This first pass reads only the dimensions and decodes no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        // A failed bounds decode leaves the width at -1, so this throws IllegalArgumentException
        // with the user-facing message.
        require(bounds.outWidth in 1..20_000 && bounds.outHeight in 1..20_000) { "Escolha uma imagem válida." }
        var scale = 1
        // The scale doubles until both sides fit. For example, 3000x2000 reaches scale 4 and
        // decodes to 750x500.
        while (bounds.outWidth / scale > 1_024 || bounds.outHeight / scale > 1_024) scale *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = scale }
        val bitmap = activity.contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: error("Imagem inválida.")
        File.createTempFile("avatar-", ".jpg", activity.cacheDir).also { file ->
            FileOutputStream(file).use { output -> bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output) }
            // The bitmap is recycled once it is compressed, but the temp file is left for the
            // caller.
            bitmap.recycle()
        }
    }
}
