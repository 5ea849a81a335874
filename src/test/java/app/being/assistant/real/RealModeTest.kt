package app.being.assistant.real

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.being.assistant.ComposeProbe
import app.being.assistant.MainActivity
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.domain.UserPrefs
import app.being.core.Action
import app.being.core.Label
import app.being.core.Labels
import app.being.core.Method
import app.being.host.CredentialStandIn
import app.being.host.DeviceHost
import app.being.plane.Plane
import app.being.plane.PlaneTls
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The real variant against the Plane stand-in on this machine. */
@RunWith(AndroidJUnit4::class)
class RealModeTest {
    @get:Rule val host = DeviceHost()
    @get:Rule val compose = ComposeProbe()

    private fun until(what: String, ok: () -> Boolean) {
        repeat(400) { if (ok()) return; compose.idle(1); Thread.sleep(15) }
        fail("never: $what; texts=${compose.texts()}")
    }

    @Test fun noPasskeyOpensSetupThenTheSessionShowsThePlanesApproval() {
        PlaneTls.trust()
        val plane = Plane(googleKey = CredentialStandIn.googleIssuer.public).start()
        try {
            plane.seedApproval("Pay the plumber 48 now?", Action(user = "owner", compartment = "home", tool = "payment.pay",
                args = mapOf("payee" to Labels.text("Plumber", Label.EMAIL))), Method.PASSKEY)
            SharedPrefsStore(ApplicationProvider.getApplicationContext())
                .save(UserPrefs(onboarded = true, assistantName = "Nova", coreUser = "owner", screenAsked = true))
            compose.launch(MainActivity::class.java)
            until("the passkey setup sheet") { "Set up your passkey" in compose.texts() }
            compose.type(plane.setupCode)
            compose.click("Create passkey")
            until("the Plane's approval in the chat") { compose.texts().any { "Pay the plumber 48 now?" in it } }
        } finally { plane.stop() }
    }
}
