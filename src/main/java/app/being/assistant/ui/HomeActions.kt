package app.being.assistant.ui

import app.being.assistant.domain.AskCard
import app.being.assistant.domain.DoneCard
import app.being.assistant.domain.MoneyCard

/** Every callback the home screen can fire. Defaults are no-ops. */
class HomeActions(
    val menu: (Boolean) -> Unit = {},
    val dayNight: () -> Unit = {},
    val rename: () -> Unit = {},
    val draft: (String) -> Unit = {},
    val send: (String) -> Unit = {},
    val attach: () -> Unit = {},
    val photos: () -> Unit = {},
    val files: () -> Unit = {},
    val dropAttachment: () -> Unit = {},
    val speak: () -> Unit = {},
    val call: () -> Unit = {},
    val yes: (AskCard) -> Unit = {},
    val no: (AskCard) -> Unit = {},
    val lookAtMoney: (MoneyCard) -> Unit = {},
    val notNowMoney: (MoneyCard) -> Unit = {},
    val openProof: (DoneCard) -> Unit = {},
    val closeProof: () -> Unit = {},
    val open: (String) -> Unit = {},
    val toggle: (String) -> Unit = {},
    val pause: () -> Unit = {},
)
