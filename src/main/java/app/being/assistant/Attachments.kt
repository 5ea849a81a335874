package app.being.assistant

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter

import androidx.compose.ui.graphics.asImageBitmap

import app.being.assistant.domain.Attachment

/** Reads what is needed to show a picked file: its name, its size and, for a picture, a thumbnail. */
internal object Attachments {

    /** Longest side of a thumbnail, in pixels. */
    private const val THUMB_PX = 256

    fun read(app: Application, uri: Uri): Attachment {
        val resolver = app.contentResolver
        var name: String? = null
        var size: Long? = null
        // The provider's own display name and size; either may be missing.
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (c.moveToFirst()) {
                        c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !c.isNull(it) }
                            ?.let { name = c.getString(it) }
                        c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }
                            ?.let { size = c.getLong(it) }
                    }
                }
        }
        val isImage = resolver.getType(uri)?.startsWith("image/") == true
        return Attachment(
            name = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: uri.toString(),
            detail = size?.let { Formatter.formatShortFileSize(app, it) } ?: "",
            isImage = isImage,
            thumb = if (isImage) thumbnail(app, uri) else null,
        )
    }

    /** A picture scaled down to at most [THUMB_PX] on its longest side; null when it can't be read. */
    private fun thumbnail(app: Application, uri: Uri) = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_PX) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }?.asImageBitmap()
    }.getOrNull()
}
