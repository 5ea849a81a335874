package app.being.assistant.auth

import android.app.Activity

/** The current Activity, for platform APIs that need one to show their UI. */
object ActivityHolder { @Volatile var activity: Activity? = null }
