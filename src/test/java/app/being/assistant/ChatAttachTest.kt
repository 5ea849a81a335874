/*
 * Checks the chat bar's attachments and voice input through MainActivity, using ComposeProbe to
 * read and click the semantics tree. Intents for pickers and the recogniser are caught through
 * Robolectric's shadow activity, and results are fed back with receiveResult. Picked serves each
 * URI's name and size. Photo bytes come from a PNG written into the cache and registered as the
 * URI's input stream. Because the file is read off the main thread, until() waits in real time as
 * well as in frames.
 */
package app.being.assistant

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.UserPrefs
import app.being.host.DeviceHost
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Chat: attach a photo or a file from the bar, send it with words, drop it; speak into the draft. */
@RunWith(AndroidJUnit4::class)
class ChatAttachTest {
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun home(): Activity {
        // Saved before launch, so MainActivity opens straight on home with the screen question
        // already asked.
        SharedPrefsStore(app).save(UserPrefs(onboarded = true, assistantName = "Nova", ownerName = "Asha Rao", screenAsked = true))
        // Granting notifications up front keeps home's notification ask from covering the chat.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return compose.launch(MainActivity::class.java).also { compose.later(3) }
    }

    /** Waits (real time: the file is read off the main thread) until [text] is on screen. */
    private fun until(text: String) {
        // Up to 300 rounds of 20 ms sleep and two frames, about six seconds of real time.
        repeat(300) { if (text in compose.texts()) return; Thread.sleep(20); compose.idle(2) }
        error("'$text' never showed; texts = ${compose.texts()}")
    }

    /** The user picks [uri] in the system picker that [choice] opens; returns the picker's intent. */
    private fun pick(a: Activity, choice: String, uri: Uri): Intent {
        compose.click(app.getString(R.string.attach_cd))
        compose.click(choice)
        // The picker is the next activity started for a result, and answering it with the URI acts
        // as the user's pick.
        val asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        return asked.intent
    }

    /**
     * The draft field's editable text, or null when the field has none.
     */
    private fun draft() = compose.node(app.getString(R.string.ui_field)).config.getOrNull(SemanticsProperties.EditableText)?.text

    @Test fun aPhotoAndAFileAreAttachedShownSentWithWordsAndAnswered_aDroppedOneIsGone() {
        Robolectric.buildContentProvider(Picked::class.java).create("picked")
        // A real 600×400 PNG, so the photo's bytes can be decoded; its shown size still comes from
        // Picked.
        val photo = File(app.cacheDir, "beach.png").also { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", it) }
        val photoUri = Uri.parse("content://picked/beach.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(photoUri) { photo.inputStream() }
        val a = home()

        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick(a, app.getString(R.string.ui_photos), photoUri).action)
        until("beach.png")
        // The size shown is Picked's 1234 bytes, formatted as Android formats short file sizes.
        assertTrue(android.text.format.Formatter.formatShortFileSize(app, 1234) in compose.texts())
        // The surrounding spaces are trimmed when sent, as the next assertion shows.
        compose.type("  the view from here ", app.getString(R.string.ui_field))
        compose.click(app.getString(R.string.ui_send))
        compose.later(2)
        val texts = compose.newest()
        assertTrue(texts.containsAll(listOf("the view from here", app.getString(R.string.ui_attach_photo))))
        // Sent, the photo shows large (its thumbnail, described by its name), and the bar is empty again.
        assertFalse("beach.png" in texts)
        compose.node("beach.png")

        val notes = Uri.parse("content://picked/notes.txt")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(a, app.getString(R.string.ui_files), notes).action)
        until("notes.txt")
        compose.click(app.getString(R.string.ui_remove))
        assertFalse("notes.txt" in compose.texts())
        // With the attachment dropped and an empty draft, no node is described as send.
        assertTrue(app.getString(R.string.ui_send) !in compose.nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() })

        // The same URI can be picked again after its removal.
        pick(a, app.getString(R.string.ui_files), notes)
        until("notes.txt")
        compose.click(app.getString(R.string.ui_send))
        compose.later(2)
        assertTrue(app.getString(R.string.ui_attach_file, "notes.txt") in compose.newest())
    }

    @Test fun theRecognisersFirstResultLandsInTheDraft_noRecogniserShowsTheNote() {
        val a = home()
        // Makes Robolectric resolve started intents against the package manager, so with no
        // recogniser installed the voice button shows the note instead.
        shadowOf(app).checkActivities(true)
        compose.click(app.getString(R.string.voice_cd))
        assertTrue(app.getString(R.string.ui_no_speech) in compose.texts())

        // A recogniser activity whose filter matches the speech action and the default category,
        // so the intent now resolves.
        val recogniser = ComponentName("com.example.speech", "com.example.speech.Listen")
        shadowOf(app.packageManager).addActivityIfNotPresent(recogniser)
        shadowOf(app.packageManager).addIntentFilterForActivity(recogniser,
            IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        compose.click(app.getString(R.string.voice_cd))
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("book a table", "look a label")))
        compose.idle()
        assertEquals("book a table", draft())
    }

    /** The picker's provider: each picked file's name, size and type. */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        /**
         * A name ending in .png reports image/png; every other name reports text/plain.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "text/plain"
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, 1234L)) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
