/*
 * Five abilities, each carrying a title string and four exp string resources for its explainer.
 * Each entry passes its strings in constructor order.
 */
package app.being.assistant.ui

import androidx.annotation.StringRes
import app.being.assistant.R

/**
 * All five arguments are string resource ids, resolved by whoever displays them.
 */
enum class Power(@StringRes val title: Int,
    @StringRes val expTitle: Int, @StringRes val expDo: Int,
    @StringRes val expNever: Int, @StringRes val expKnow: Int) {
    SCREEN(R.string.power_screen,
        R.string.exp_screen_title, R.string.exp_screen_do,
        R.string.exp_screen_never, R.string.exp_screen_know),
    NOTIFICATIONS(R.string.power_notifications,
        R.string.exp_notif_title, R.string.exp_notif_do,
        R.string.exp_notif_never, R.string.exp_notif_know),
    CALL_SCREENING(R.string.power_calls,
        R.string.exp_calls_title, R.string.exp_calls_do,
        R.string.exp_calls_never, R.string.exp_calls_know),
    TEXTING(R.string.power_texting,
        R.string.exp_texting_title, R.string.exp_texting_do,
        R.string.exp_texting_never, R.string.exp_texting_know),
    PHONE(R.string.power_phone,
        R.string.exp_phone_title, R.string.exp_phone_do,
        R.string.exp_phone_never, R.string.exp_phone_know),
}
