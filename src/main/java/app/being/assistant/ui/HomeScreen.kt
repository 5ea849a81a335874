/*
 * Builds the home screen by folding local UI flags and view-model fields into one HomeState, then
 * handing it with a HomeActions set of callbacks to HomeView. Picker and speech results come back
 * through activity-result launchers and land in the view model or the draft text. Menu, chip and
 * toggle taps become sheet choices by setting vm.sheet, which the trailing when turns into the
 * matching sheet composable. The permission prompt host and the rename dialog are composed last,
 * after the view and any sheet.
 */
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

/** The home screen: state in, effects out, view left to [HomeView]. */
@Composable
fun HomeScreen(vm: BeingViewModel, confirm: ConfirmItsYou) {
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    // attachOpen and renaming use plain remember, so unlike menuOpen and draft they fall back to
    // false when the activity is recreated.
    var attachOpen by remember { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    var renaming by remember { mutableStateOf(false) }
    // Toggle states live only in this composition with these defaults and are not written to
    // prefs; a key missing from the map reads as false, so its first flip stores true.
    val toggles = remember {
        mutableStateMapOf("calls" to true, "wa" to false, "digest" to true)
    }

    // Both pickers pass the chosen Uri to vm.attachPicked; a null Uri, as when the picker is
    // closed without a choice, is ignored.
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
        // The first recognizer result is joined to the draft with a space, trimmed and capped at
        // 2000 characters: an empty draft plus "hello" gives "hello", and "hi" plus "there" gives
        // "hi there".
        if (!heard.isNullOrBlank()) {
            draft = (draft + " " + heard).trim().take(2000)
        }
    }
    // Resolved here because stringResource is composable and cannot be called inside the speak
    // callback's catch block.
    val noSpeech = stringResource(R.string.ui_no_speech)
    val asker = rememberPermitAsker()
    val context = LocalContext.current
    // Keyed on context so a new Permits is made only when the context changes.
    val permits = remember(context) { Permits(context) }
    val activity = context.activity()

    // Ask for notifications once, the first time the screen is shown.
    LaunchedEffect(Unit) {
        if (!permits.askedBefore(Permit.NOTIFICATIONS)) {
            asker.need(Permit.NOTIFICATIONS, permits, activity)
        }
    }

    // Closes the drawer before switching sheets, so a sheet never opens with the drawer still
    // showing.
    val openSheet: (Sheet) -> Unit = {
        menuOpen = false
        vm.sheet = it
    }

    // Rebuilt on every recomposition; toList and toMap hand the view fresh copies of the chat and
    // the toggles rather than the live collections.
    val state = HomeState(
        name = vm.displayName,
        status = stringResource(
            when {
                // Order sets precedence: a paused being shows paused even while working or with
                // pending items, and working outranks waiting.
                vm.stopped -> R.string.ui_paused
                vm.working -> R.string.ui_writing
                vm.pending.isNotEmpty() -> R.string.ui_waiting
                else -> R.string.ui_here
            },
        ),
        mood = vm.mood,
        chat = vm.chat.toList(),
        needs = vm.pending.size,
        draft = draft,
        attachment = vm.draftAttachment,
        attachMenu = attachOpen,
        note = vm.note,
        drawer = menuOpen,
        proof = vm.proof,
        paused = vm.stopped,
        preview = vm.demo,
        toggles = toggles.toMap(),
        screenOn = vm.prefs.screenConsent,
        chips = stringArrayResource(R.array.ui_chips).toList(),
    )

    // Opening or closing the drawer also closes the attach menu, so the two are never open
    // together.
    HomeView(
        state,
        HomeActions(
            menu = { open ->
                menuOpen = open
                attachOpen = false
            },
            dayNight = {
                vm.setTheme(if (vm.dark) ThemeChoice.LIGHT else ThemeChoice.DARK)
            },
            rename = { menuOpen = false; renaming = true },
            draft = {
                draft = it
                vm.note = null
            },
            send = { t ->
                vm.send(t)
                draft = ""
                attachOpen = false
            },
            attach = {
                attachOpen = !attachOpen
                vm.note = null
            },
            photos = {
                attachOpen = false
                imagePicker.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            },
            files = {
                attachOpen = false
                filePicker.launch(arrayOf("*/*"))
            },
            dropAttachment = { vm.dropAttachment() },
            speak = {
                try {
                    // If no activity can handle the recognize-speech intent, launch throws
                    // ActivityNotFoundException and the note shows the no-speech message instead.
                    speech.launch(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                        ),
                    )
                } catch (_: ActivityNotFoundException) {
                    vm.note = noSpeech
                }
            },
            call = {
                asker.need(Permit.MICROPHONE, permits, activity) {
                    vm.callTapped()
                }
            },
            yes = { vm.answerAsk(it.approvalId, it.method, true) },
            no = { vm.answerAsk(it.approvalId, it.method, false) },
            lookAtMoney = { vm.openMoney(it.approvalId) },
            notNowMoney = { vm.openMoney(it.approvalId) },
            openProof = { vm.proof = it },
            closeProof = { vm.proof = null },
            open = {
                when (it) {
                    "memory" -> openSheet(Sheet.MEMORY)
                    "record" -> openSheet(Sheet.RECORD)
                    "allowed" -> openSheet(Sheet.ALLOWED)
                    "needs" -> openSheet(Sheet.NEEDS_YOU)
                    // The demo ring chip: the being rings through the call notification soon.
                    "ring" -> { menuOpen = false; vm.ringSoon() }
                    else -> openSheet(Sheet.SETTINGS)
                }
            },
            toggle = { key ->
                if (key == "screen") openSheet(Sheet.SEE_SCREEN)
                else toggles[key] = !(toggles[key] ?: false)
            },
            pause = {
                if (vm.stopped) openSheet(Sheet.SETTINGS) else vm.pause()
            },
        ),
    )

    // A null sheet shows nothing; CHANNELS and PASSKEY_SETUP are never chosen by this screen's own
    // actions and appear only when vm.sheet is set elsewhere.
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

    // Both save and dismiss clear renaming, so the dialog closes either way; the rename action has
    // already closed the drawer.
    if (renaming) {
        RenameDialog(
            current = vm.displayName,
            onSave = {
                vm.rename(it)
                renaming = false
            },
            onDismiss = { renaming = false },
        )
    }
}
