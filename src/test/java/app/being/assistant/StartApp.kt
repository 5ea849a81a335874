package app.being.assistant

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.data.Backend
import app.being.host.DeviceHost
import app.being.plane.Plane
import app.being.plane.PlaneTls
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs MainActivity in Robolectric (its host) with the stand-ins from stubs/, prints
 * the texts on screen and draws the screen to a PNG. Not part of the test suite; run it as
 *   mvn -B test -Dtest=StartApp [-Preal] [-Dopen=money] [-Dshot=FILE.png]
 * In the real variant the Plane stand-in runs on this machine while the app is up.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val compose = ComposeProbe()
    @get:Rule val host = DeviceHost()

    @Test
    fun start() {
        val plane = if (Backend.isDemo) null else Plane().also { PlaneTls.trust(); it.start() }
        try {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            System.getProperty("open")?.let { intent.putExtra(MainActivity.EXTRA_OPEN, it) }
            val activity = compose.launch(MainActivity::class.java, intent)
            // What a user sees once the app has been up a few seconds: the wake-up (about 5.5 s) has
            // run by itself to the chat.
            compose.idle(400)
            println("== on screen (${compose.roots.size} windows) ==")
            compose.texts().forEach(::println)
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            val out = File(System.getProperty("shot") ?: System.getProperty("start.shot"))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== drawn to ${out.absolutePath} ==")
        } finally {
            plane?.stop()
        }
    }
}
