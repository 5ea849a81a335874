package app.being.assistant.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import app.being.assistant.BeingViewModel
import app.being.assistant.R
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.device.Permit
import app.being.assistant.device.Permits
import app.being.assistant.domain.Sheet
import app.being.assistant.domain.ThemeChoice
import app.being.presence.Mood

private val calm = Mood.CALM

/** The home screen: state in, effects out, view left to [HomeView]. */
@Composable
fun HomeScreen(vm: BeingViewModel, confirm: ConfirmItsYou) {
    // Menu state and draft survive configuration changes. The attach panel, rename dialog and
    // toggles below reset to their defaults.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    var attachOpen by remember { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    var renaming by remember { mutableStateOf(false) }
    val toggles = remember {
        // Unknown keys flip from false. "screen" is never stored here, because onToggle opens the
        // screen sheet for it instead.
        mutableStateMapOf("calls" to true, "wa" to false, "digest" to true)
    }

    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { vm.attachPicked(it) } }
    val filePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { vm.attachPicked(it) } }
    val speech = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val heard = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        if (!heard.isNullOrBlank()) {
            // Appends the recognised phrase after a space, so "" plus "hi" gives "hi" once trimmed
            // and "book" plus "a table" gives "book a table". The result is capped at 2000
            // characters.
            draft = (draft + " " + heard).trim().take(2000)
        }
    }
    // Read here during composition, because the catch block in onSpeak runs outside composition
    // and cannot call stringResource.
    val noSpeech = stringResource(R.string.ui_no_speech)
    val asker = rememberPermitAsker()
    val context = LocalContext.current
    val permits = remember(context) { Permits(context) }
    val activity = activity(context)

    // Ask for notifications once, the first time the screen is shown.
    LaunchedEffect(Unit) {
        // Skipped once notifications have been asked for before, so a denial is not asked again
        // each time this screen enters composition.
        if (!permits.askedBefore(Permit.NOTIFICATIONS)) {
            asker.need(Permit.NOTIFICATIONS, permits, activity)
        }
    }

    // Closes the menu first so it is not left open under the sheet.
    val openSheet: (Sheet) -> Unit = {
        menuOpen = false
        vm.sheet = it
    }

    // The chat and toggles are copied into plain collections, so the view gets a fixed snapshot
    // for this composition.
    val view = HomeState(
        name = vm.displayName,
        subtitle = stringResource(
            when {
                // The order sets precedence: paused wins over writing, and writing wins over
                // waiting, even while messages are pending.
                vm.stopped -> R.string.ui_paused
                vm.working -> R.string.ui_writing
                vm.pending.isNotEmpty() -> R.string.ui_waiting
                else -> R.string.ui_here
            },
        ),
        mood = vm.mood,
        moments = vm.chat.toList(),
        untilStopped = vm.pending.size,
        draft = draft,
        draftAttachment = vm.draftAttachment,
        attachOpen = attachOpen,
        note = vm.note,
        menuOpen = menuOpen,
        proof = vm.proof,
        stopped = vm.stopped,
        demo = vm.demo,
        toggles = toggles.toMap(),
        actionsSightOn = vm.prefs.screenConsent,
        scanning = stringArrayResource(R.array.ui_chips).toList(),
    )

    HomeView(
        view,
        HomeActions(
            onMenu = { open ->
                menuOpen = open
                attachOpen = false
            },
            onTheme = {
                vm.setTheme(if (vm.dark) ThemeChoice.LIGHT else ThemeChoice.DARK)
            },
            onName = { menuOpen = false; renaming = true },
            onDraft = {
                draft = it
                vm.note = null
            },
            onSend = { t ->
                vm.send(t)
                draft = ""
                attachOpen = false
            },
            onAttach = {
                attachOpen = !attachOpen
                vm.note = null
            },
            onPickImage = {
                attachOpen = false
                imagePicker.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            },
            onPickFile = {
                attachOpen = false
                filePicker.launch(arrayOf("*/*"))
            },
            onDropAttachment = { vm.dropAttachment() },
            onSpeak = {
                try {
                    speech.launch(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                        ),
                    )
                } catch (_: ActivityNotFoundException) {
                    // With no app able to handle speech recognition, the launch throws, and a note
                    // is shown in its place.
                    vm.note = noSpeech
                }
            },
            onCall = {
                asker.need(Permit.MICROPHONE, permits, activity) {
                    // Runs as the callback of the microphone request, not directly on tap.
                    vm.callTapped()
                }
            },
            onApprove = { vm.answerAsk(it.approvalId, it.method, true) },
            onDeny = { vm.answerAsk(it.approvalId, it.method, false) },
            onMoneyApprove = { vm.openMoney(it.approvalId) },
            onMoneyOpen = { vm.openMoney(it.approvalId) },
            onProofOpen = { vm.setProof(it) },
            onProofClose = { vm.setProof(null) },
            onMenuChoice = {
                when (it) {
                    "memory" -> openSheet(Sheet.MEMORY)
                    "record" -> openSheet(Sheet.RECORD)
                    "allowed" -> openSheet(Sheet.ALLOWED)
                    "needs" -> openSheet(Sheet.NEEDS_YOU)
                    else -> openSheet(Sheet.SETTINGS)
                }
            },
            onToggle = { key ->
                if (key == "screen") openSheet(Sheet.SEE_SCREEN)
                else toggles[key] = !(toggles[key] ?: false)
            },
            onMore = {
                if (vm.stopped) openSheet(Sheet.SETTINGS) else vm.pause()
            },
        ),
    )

    // At most one sheet is shown at a time, and null shows none.
    when (vm.sheet) {
        null -> Unit
        Sheet.NEEDS_YOU -> NeedsYouSheet(vm)
        Sheet.ALLOWED -> AllowedSheet(vm)
        Sheet.SETTINGS -> SettingsSheet(vm, confirm)
        Sheet.CHANNELS -> ChannelsSheet(vm)
        Sheet.PASSKEY_SETUP -> PasskeySetupSheet(vm)
        Sheet.MEMORY -> MemorySheet(vm)
        Sheet.RECORD -> RecordSheet(vm)
        Sheet.SEE_SCREEN -> SeeScreenSheet(vm, confirm)
    }

    PermitAskHost(asker)

    if (renaming) {
        RenameDialog(
            currentName = vm.displayName,
            onSave = {
                vm.rename(it)
                renaming = false
            },
            onCancel = { renaming = false },
        )
    }
}
