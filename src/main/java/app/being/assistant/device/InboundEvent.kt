package app.being.assistant.device

import app.being.core.LabeledValue

/** An event arriving from another app, such as a notification. */
data class InboundEvent(val kind: String, val app: LabeledValue, val title: LabeledValue?, val text: LabeledValue?, val at: Long)
