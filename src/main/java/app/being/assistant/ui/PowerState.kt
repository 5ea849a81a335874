/*
 * Five display states, each holding the string resource id used as its label.
 */
package app.being.assistant.ui

import androidx.annotation.StringRes
import app.being.assistant.R

enum class PowerState(@StringRes val words: Int) {
    LITE(R.string.lite_unavailable),
    ON(R.string.power_on),
    OFF(R.string.power_off),
    SOON(R.string.power_soon),
    NOT_HERE(R.string.power_not_here),
}
