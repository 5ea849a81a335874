package app.being.assistant

import app.being.assistant.device.ScreenConsent
import app.being.assistant.domain.ScreenConsentGate
import app.being.core.HardwareKey

/**
 * Turn the speaking-of-screen setting on or off. [ScreenConsentGate] decides the value that is
 * kept; it is saved, synced to the view model's prefs and to the in-process consent gate, and a
 * refused grant is announced.
 */
internal suspend fun BeingViewModel.setScreenConsentBody(on: Boolean, key: HardwareKey?) {
    var refused = false  // true only when consent was asked for and refused
    val granted = ScreenConsentGate.apply(on, demo) { wanted ->
        val ok = setScreenConsentNow(wanted, key)
        // Set only inside the grant request, so a value the gate decides without asking never
        // announces a refusal. An Allow that did not take is refused; a failed Off is not.
        if (wanted && !ok) refused = true
        ok
    }
    // Save, then sync the prefs and the in-process gate.
    val updated = store.load().copy(screenConsent = granted, screenAsked = true)
    store.save(updated)
    // Re-read so prefs holds what the store kept.
    prefs = store.load()
    ScreenConsent.set(granted)
    if (refused) say(R.string.screen_grant_refused)
}
