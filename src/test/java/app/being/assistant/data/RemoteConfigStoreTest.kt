/*
 * Covers two uses of the signed remote config. First, RemoteConfigStore refuses a cached envelope
 * that was not signed by the pinned key. Second, rcString picks copy from a verified document by
 * the current locale and falls back to the string resource. Envelopes are built and signed with
 * test keys from the domain helpers. The second test collects composed values inside a bare
 * ComponentActivity.
 */
package app.being.assistant.data

import android.content.Context
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.ComposeProbe
import app.being.assistant.R
import app.being.assistant.domain.RemoteConfig
import app.being.assistant.domain.body
import app.being.assistant.domain.envelope
import app.being.assistant.domain.testKeys
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RemoteConfigStoreTest {
    @get:Rule val compose = ComposeProbe()

    /**
     * The envelope uses the pinned kid and verifies against keys made here, so only the signing
     * key differs. Written into the store's prefs, it must still load as no document.
     */
    @Test fun cachedEnvelopeNotSignedByThePinnedKeyIsRefused() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val env = envelope(body(), kid = "rc1") // the pinned kid, signed by a key made here
        assertNotNull(RemoteConfig.verify(env, testKeys("rc1")))
        // commit() writes synchronously, so load() sees the envelope.
        ctx.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit().putString("envelope", env).commit()
        RemoteConfigStore.load(ctx)
        assertNull(RemoteConfigStore.doc.value)
    }

    /**
     * With no document the resource wins. With the document, the en copy replaces channels.title,
     * but channels.sub still comes from the resource although en holds "{hole}" for it. Under the
     * hi locale, the hi copy is used.
     */
    @Test fun rcStringFollowsTheDocByLocaleElseTheResource() {
        val doc = RemoteConfig.verify(envelope(body(""","copy":{
            "en":{"channels.title":"Reach me here","channels.sub":"{hole}"},
            "hi":{"channels.title":"यहाँ"}}""")), testKeys())
        val a = compose.launch(ComponentActivity::class.java)
        var got = listOf<String>()
        a.setContent {
            // Read outside any LocalRemoteConfig provider, so it must be the resource text.
            val none = rcString("channels.title", R.string.channels_title)
            val hi = Configuration(LocalConfiguration.current).apply { setLocale(Locale("hi")) }
            CompositionLocalProvider(LocalRemoteConfig provides doc) {
                val en = listOf(rcString("channels.title", R.string.channels_title), rcString("channels.sub", R.string.channels_sub))
                CompositionLocalProvider(LocalConfiguration provides hi) {
                    got = listOf(none) + en + rcString("channels.title", R.string.channels_title)
                }
            }
        }
        // got is filled during composition, so composition must run before the check.
        compose.idle()
        assertEquals(listOf(a.getString(R.string.channels_title), "Reach me here", a.getString(R.string.channels_sub), "यहाँ"), got)
    }
}
