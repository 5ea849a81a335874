package app.being.assistant.domain

import androidx.compose.ui.graphics.ImageBitmap

/** One file, as much as needed to show an attachment bubble. */
data class Attachment(val name: String, val detail: String, val isImage: Boolean, val thumb: ImageBitmap? = null)
