/*
 * Declares a closed set of eight sheet values as enum constants.
 */
package app.being.assistant.domain

enum class Sheet { NEEDS_YOU, ALLOWED, MEMORY, RECORD, SEE_SCREEN, SETTINGS, PASSKEY_SETUP, CHANNELS }
