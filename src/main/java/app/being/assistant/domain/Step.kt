/*
 * Declares fourteen steps as enum constants; their ordinals follow declaration order, ending at
 * DONE.
 */
package app.being.assistant.domain

enum class Step { DARK, IGNITE, HELLO, ASK_SLIPS, PICK_TONE, ASK_WHO, PICK_THEME, ASK_NEVER, NAME_IT, SIGN_IN, ASK_PHONE, ASK_WHATSAPP, MORE_CHANNELS, DONE }
