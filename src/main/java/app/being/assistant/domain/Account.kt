package app.being.assistant.domain

/** A signed-in account. [idToken] is null when there is none. */
data class Account(val name: String, val email: String, val idToken: String? = null)
