/*
 * Defines one package-level byte limit for app.being.core code.
 */
package app.being.core

/**
 * 16 * 1024 gives 16384 bytes.
 */
const val OUTCOME_MAX_BYTES = 16 * 1024
