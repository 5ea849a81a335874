package app.being.assistant.domain

/** The app theme: dark or light. */
enum class ThemeChoice { DARK, LIGHT }
