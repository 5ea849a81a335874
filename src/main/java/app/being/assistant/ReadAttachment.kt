package app.being.assistant

import android.app.Application
import android.net.Uri

import app.being.assistant.domain.Attachment

/**
 * Read a picked document/image into an attachment.
 */
internal fun readAttachment(app: Application, uri: Uri): Attachment =
    Attachments.read(app, uri)
