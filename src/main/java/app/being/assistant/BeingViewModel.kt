package app.being.assistant

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.being.assistant.auth.ConfirmItsYou
import app.being.assistant.auth.CredentialPasskey
import app.being.assistant.auth.DeviceKey
import app.being.assistant.auth.FakeGoogleSignIn
import app.being.assistant.auth.GoogleIdTokenSignIn
import app.being.assistant.auth.SignIn
import app.being.assistant.call.CallNotifier
import app.being.assistant.data.Backend
import app.being.assistant.data.DeviceIdentity
import app.being.assistant.data.SharedPrefsStore
import app.being.assistant.device.CommandPoller
import app.being.assistant.device.DeviceHub
import app.being.assistant.device.InertExecutor
import app.being.assistant.device.PollResult
import app.being.assistant.device.ScreenConsent
import app.being.assistant.device.ScreenLane
import app.being.assistant.domain.Account
import app.being.assistant.domain.AskBook
import app.being.assistant.domain.AskCard
import app.being.assistant.domain.AssistantName
import app.being.assistant.domain.Attachment
import app.being.assistant.domain.BeingSays
import app.being.assistant.domain.ChannelKind
import app.being.assistant.domain.Channels
import app.being.assistant.domain.ChannelsState
import app.being.assistant.domain.ChatItem
import app.being.assistant.domain.DoneCard
import app.being.assistant.domain.FeedMapper
import app.being.assistant.domain.MemoryItem
import app.being.assistant.domain.MoneyCard
import app.being.assistant.domain.MoneyMoment
import app.being.assistant.domain.moneyAnswer
import app.being.assistant.domain.Onboarding
import app.being.assistant.domain.OnboardingEvent
import app.being.assistant.domain.OnboardingState
import app.being.assistant.domain.Prefs
import app.being.assistant.domain.PrimaryRefusal
import app.being.assistant.domain.Sheet
import app.being.assistant.domain.SignedChallenge
import app.being.assistant.domain.Step
import app.being.assistant.domain.ThemeChoice
import app.being.assistant.domain.UserPrefs
import app.being.assistant.domain.YouSaid
import app.being.assistant.domain.YouSent
import app.being.core.Approval
import app.being.core.BeingSession
import app.being.core.Challenges
import app.being.core.Decision
import app.being.core.DeviceAssertion
import app.being.core.DeviceEnrolment
import app.being.core.DeviceProof
import app.being.core.DevicesApi
import app.being.core.FakeCloud
import app.being.core.FakeWords
import app.being.core.HardwareKey
import app.being.core.HttpTransport
import app.being.core.Method
import app.being.core.OwnerPasskey
import app.being.core.OwnerRegistration
import app.being.core.PlaneSignIn
import app.being.core.Reason
import app.being.core.Record
import app.being.core.SessionApi
import app.being.core.Transport
import app.being.core.Verdict
import app.being.core.WireError
import app.being.core.WireResult
import app.being.core.WireSession
import app.being.presence.Mood
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * The whole screen's state, in front of any UI. The conversation, the things
 * waiting, the record and the switches all live here, so they survive the
 * screen turning — and so the UI stays a dumb mirror.
 */
class BeingViewModel(application: Application) : AndroidViewModel(application) {

    /** Saved preferences on this phone. */
    internal val store: Prefs = SharedPrefsStore(application)

    var prefs: UserPrefs by mutableStateOf(store.load())
        internal set

    /** The whole of setup, as the pure machine describes it. Survives turning. */
    var onboarding: OnboardingState by mutableStateOf(
        Onboarding.start(application.getString(R.string.name_suggestion_default)),
    )
        private set

    val demoAccount = Account(
        name = application.getString(R.string.demo_owner_full),
        email = application.getString(R.string.demo_owner_email),
    )

    /** True while the app runs on the bundled dummy instead of the real Plane. */
    val demo: Boolean = Backend.isDemo

    private val signIn: SignIn =
        if (demo) FakeGoogleSignIn(demoAccount)
        else GoogleIdTokenSignIn(BuildConfig.GOOGLE_CLIENT_ID)

    /**
     * Whether a sign-in with Google can actually complete. Always true in
     * demo mode; in real mode it needs the build's web client id.
     */
    val googleReady: Boolean = demo || BuildConfig.GOOGLE_CLIENT_ID.isNotBlank()

    /** True while the Plane cannot be reached. */
    var offline: Boolean by mutableStateOf(false)
        private set

    /** The bundled dummy cloud in demo mode; null when the real Plane is used. */
    private val cloud: FakeCloud? =
        if (demo) FakeCloud(
            OWNER,
            words = FakeWords(
                application.getString(R.string.rec_said_yes),
                application.getString(R.string.rec_said_no),
                application.getString(R.string.rec_allowed),
                application.getString(R.string.rec_refused),
                application.getString(R.string.rec_asked),
            ),
        ) else null

    /** The session token from the Plane, once connected. */
    @Volatile
    internal var bearer: String? = null

    /** The dummy in demo mode, otherwise the Plane over HTTP with the current bearer. */
    internal val transport: Transport = cloud ?: HttpTransport(
        BuildConfig.CORE_URL,
        BuildConfig.PLANE_URL,
        { bearer },
        false,
    )

    /** Per-install device id and Keystore key — the device's half of every Yes. */
    internal val identity = DeviceIdentity(application)
    internal val deviceKey = DeviceKey()
    private val credentialPasskey = CredentialPasskey(BuildConfig.RP_ID, "Assistant")
    private val passkey: OwnerPasskey = credentialPasskey

    /** Answers given in the chat go to the session. */
    private val asks = AskBook { approvalId, answer -> session.replyToAsk(approvalId, answer) }
    private val random = SecureRandom()

    val chat = mutableStateListOf<ChatItem>()
    val memory = mutableStateListOf<MemoryItem>()

    /** What is waiting for a Yes. */
    var pending by mutableStateOf<List<Approval>>(emptyList())
        private set

    /** The signed record, newest first. */
    var records by mutableStateOf<List<Record>>(emptyList())
        private set

    /** Whether what is saved still adds up. */
    var chainOk by mutableStateOf(true)
        private set

    var stopped by mutableStateOf(false)
        private set

    var working by mutableStateOf(false)
        private set

    /** Brief flash after something completes, so the state transition is felt. */
    private var justDone by mutableStateOf(false)

    /** The money moment on screen, or closed. */
    var money by mutableStateOf<MoneyMoment?>(null)
        private set

    var moneyPhase by mutableStateOf(MoneyMoment.Phase.SHOWING)
        internal set

    var moneyNote by mutableStateOf<String?>(null)
        internal set

    /** The sheet on screen, if any. */
    var sheet by mutableStateOf<Sheet?>(null)

    /** The approval this phone is asked to sign for, when one is due. */
    var signRequest by mutableStateOf<Approval?>(null)
        private set

    /** True once this phone's key is known to be enrolled on this device. */
    var phoneAdded by mutableStateOf(identity.added)
        private set

    /** A completed card's proof while it is shown. */
    var proof by mutableStateOf<DoneCard?>(null)

    init {
        ScreenConsent.set(prefs.screenConsent)
        DeviceHub.setLane(ScreenLane(user, InertExecutor()))
        if (demo) {
            prepareDemoKey()
            // Only a device that already finished setup gets the demo day now;
            // a fresh one gets it when onboarding completes.
            if (prefs.onboarded) seedDemoDay(welcome = false)
        } else viewModelScope.launch(Dispatchers.Main) { watchReachable() } // posted: `note`, `watching` are set below
    }

    /** True once the Plane has revoked this phone. */
    var deviceStopped by mutableStateOf(false)
        private set

    /** The user's account channels, as set up locally and then as the Plane returns them. */
    var channels by mutableStateOf(ChannelsState())
        private set

    /** The typed refusal given when the Plane turns a channel change down. */
    var channelRefusal by mutableStateOf<PrimaryRefusal?>(null)
        private set

    /** A passing note for the quiet status line, such as the offline warning. */
    var note by mutableStateOf<String?>(null)

    /** Whether the call screen is shown. */
    var calling by mutableStateOf(false)

    internal fun resolveString(id: Int): String = getApplication<Application>().getString(id)

    internal fun resolveString(id: Int, vararg args: Any?): String =
        getApplication<Application>().getString(id, *args)

    // ── Derived ───────────────────────────────────────────────────────────

    /** The name the user chose, falling back to the app's own default. */
    val displayName: String
        get() = AssistantName.display(prefs, resolveString(R.string.assistant_default_name))

    /** Whether the app paints its dark surfaces: the user's saved choice once
     * setup is done, the one in the cards before that. */
    val dark: Boolean
        get() = (if (prefs.onboarded) prefs.theme else onboarding.theme) ==
            ThemeChoice.DARK

    /** Who the session speaks for: the fixed owner in demo, else the signed-in account. */
    internal val user: String
        get() = if (demo) OWNER else prefs.coreUser ?: prefs.ownerEmail ?: OWNER

    private val session: BeingSession
        get() = WireSession(transport, user, deviceId = identity.deviceId)

    /** The Orb's mood, derived from the same truth as everything else. */
    val mood: Mood
        get() = when {
            stopped -> Mood.STOPPED
            justDone -> Mood.DONE
            money != null || pending.any { it.method == Method.PASSKEY } -> Mood.ALERT
            else -> if (working) Mood.WORKING else Mood.CALM
        }

    /**
     * Waits for the Plane and connects by itself once it answers, backing off
     * from five seconds up to a minute between checks.
     */
    fun watchReachable() {
        if (demo) return
        if (watching?.isActive == true) return
        watching = viewModelScope.launch {
            var waitFor = 5_000L
            while (true) {
                val reachable = Backend.check()
                offline = !reachable
                if (reachable) {
                    if (note == resolveString(R.string.wire_offline)) note = null
                    if (prefs.onboarded && bearer == null) connect()
                    return@launch
                }
                note = resolveString(R.string.wire_offline)
                delay(waitFor)
                waitFor = minOf(waitFor * 2, 60_000L)
            }
        }
    }

    /** Goes on without Google: the owner is known by the passkey alone. */
    fun continueWithPasskey() {
        if (demo) return
        store.save(store.load().copy(coreUser = PASSKEY_OWNER))
        prefs = store.load()
        onOnboarding(OnboardingEvent.SignedIn(Account("", "")))
    }

    /** Makes the demo device key and registers it with the dummy cloud; failures are ignored. */
    private fun prepareDemoKey() {
        try {
            if (!deviceKey.exists()) deviceKey.create(null)
            val public = deviceKey.publicKey() ?: return
            cloud?.addDevice(identity.deviceId, public)
            identity.added = true
            phoneAdded = true
        } catch (_: Throwable) {}
    }

    // ── Connecting ────────────────────────────────────────────────────────

    /** Opens a session on the Plane with the owner's passkey, once it is reachable. */
    private fun connect() {
        if (!credentialPasskey.ready) {
            say(R.string.passkey_not_set_up)
            return
        }
        viewModelScope.launch {
            if (!Backend.check()) {
                watchReachable()
                return@launch
            }
            val r = SessionApi(transport).open(user, passkey)
            when (r) {
                is WireResult.Ok -> {
                    bearer = r.value
                    channelSetup?.also { channelSetup = null }?.invoke()
                    deviceStopped = false
                    refresh()
                    startDevicePolling()
                    // Phone setup is offered once, when this phone is not added yet.
                    if (!phoneAdded && !autoSetupTried) {
                        autoSetupTried = true
                        autoSetup = true
                    }
                }

                // No passkey found opens the setup sheet; a cancellation only says so.
                WireResult.NeedsPasskey -> {
                    if (credentialPasskey.noneFound) {
                        sheet = Sheet.PASSKEY_SETUP
                    } else {
                        say(R.string.passkey_cancelled)
                    }
                }
                else -> say(
                    r.wireWords(
                        ok = R.string.phone_added,
                        needsPasskey = R.string.passkey_cancelled,
                    ),
                )
            }
        }
    }

    private var polling: Job? = null
    private var watching: Job? = null

    /**
     * Polls the Plane for this device's commands: every POLL_MS, or POLL_SLOW_MS
     * while unreachable, until the phone is revoked or signed out.
     */
    private fun startDevicePolling() {
        if (demo) return
        if (polling?.isActive == true) return
        if (bearer == null || !phoneAdded || deviceStopped) return
        polling = viewModelScope.launch {
            val lane = ScreenLane(user, InertExecutor())
            val poller = CommandPoller(session, lane)
            while (true) {
                when (poller.pollOnce()) {
                    PollResult.Revoked -> {
                        deviceStopped = true
                        say(R.string.device_stopped)
                        return@launch
                    }
                    PollResult.SignedOut -> {
                        say(R.string.wire_signed_out)
                        return@launch
                    }
                    is PollResult.Done -> delay(POLL_MS)
                    PollResult.Unreachable -> delay(POLL_SLOW_MS)
                }
            }
        }
    }
    private var autoSetupTried = false

    /** Consumed by BeingApp once its effect has handled this start. */
    fun autoSetupStarted() { autoSetup = false }

    // ── Passkey ───────────────────────────────────────────────────────────

    /** Registers the owner's passkey with the given setup code, then connects. */
    fun createPasskey(setupCode: String) {
        viewModelScope.launch {
            val r = OwnerRegistration(transport, credentialPasskey).register(user, setupCode.trim())
            if (r is WireResult.Ok) {
                sheet = null
                say(R.string.passkey_made)
                connect()
            } else say(r.wireWords(ok = R.string.passkey_made, needsPasskey = R.string.passkey_failed))
        }
    }

    // ── Account channels ──────────────────────────────────────────────────

    /** One call to the Plane; a reply that parses replaces the channels shown. */
    private suspend fun planeChannels(method: String, path: String, body: JsonElement?) {
        val reply = transport.call(method, path, body)
        val parsed = Channels.parse(reply) ?: return
        channels = parsed
    }

    /** Onboarding's channels, set up on the Plane once a session is open (its routes need one). */
    private var channelSetup: (suspend () -> Unit)? = null

    private fun setUpChannels(
        phone: String,
        whatsappOnPhone: Boolean,
        extras: Map<ChannelKind, String>,
    ) {
        channels = Channels.afterOnboarding(phone, whatsappOnPhone, extras)
        if (demo) return
        channelSetup = {
            try {
                planeChannels(method = "POST", path = "/plane/channels/setup",
                    body = Channels.setupBody(user, phone, whatsappOnPhone))
                extras.forEach { (kind, address) ->
                    planeChannels(method = "POST", path = "/plane/channels/connect",
                        body = Channels.connectBody(user, kind, address))
                }
            } catch (_: Exception) {
                // Kept locally; the next refresh shows what the Plane holds.
            }
        }
    }

    /** Re-reads the declared set from the Plane. */
    fun refreshChannels() {
        if (demo) return
        viewModelScope.launch {
            try {
                val encoded = URLEncoder.encode(user, "UTF-8")
                planeChannels(
                    method = "GET",
                    path = "/plane/channels?user=$encoded",
                    body = null,
                )
            } catch (_: Exception) {
                // Left unchanged when the Plane cannot be read.
            }
        }
    }

    fun connectChannel(kind: ChannelKind, address: String?) =
        channelCall("/plane/channels/connect", Channels.connectBody(user, kind, address))

    fun disconnectChannel(kind: ChannelKind) =
        channelCall("/plane/channels/disconnect", Channels.kindBody(user, kind))

    fun makePrimary(kind: ChannelKind) =
        channelCall("/plane/channels/primary", Channels.kindBody(user, kind))

    /** Demo is local only, so there is nothing to call there. */
    private fun channelCall(path: String, body: JsonElement) {
        channelRefusal = null
        if (demo) return
        viewModelScope.launch {
            try {
                planeChannels("POST", path, body)
            } catch (e: WireError) {
                channelRefusal = Channels.refusal(e.errorText)
            } catch (_: Exception) {
                // Unreachable; the next refresh shows what is true.
            }
        }
    }

    // ── Intents ───────────────────────────────────────────────────────────

    internal fun say(id: Int) {
        chat.add(BeingSays(newId(), clock(), resolveString(id)))
    }

    /** Moves setup on one event; when it is done, saves it and starts the app. */
    fun onOnboarding(e: OnboardingEvent) {
        onboarding = Onboarding.reduce(onboarding, e)
        if (onboarding.step == Step.DONE && !prefs.onboarded) {
            onboarding.phone?.let { phone ->
                setUpChannels(phone, onboarding.whatsappOnPhone == true, onboarding.extraChannels)
            }
            Onboarding.finish(onboarding, store)
            prefs = store.load() // the truth comes back from saving, never from memory
            if (demo) seedDemoDay(welcome = true)
            else {
                val first = prefs.ownerName.orEmpty().substringBefore(' ')
                chat.add(BeingSays("welcome", clock(),
                    if (first.isBlank()) resolveString(R.string.welcome_no_name, displayName)
                    else resolveString(R.string.welcome_first, first, displayName)))
                connect()
            }
            // Asked once, here.
            if (!prefs.screenAsked) sheet = Sheet.SEE_SCREEN
        }
    }

    /** Google sign-in: Plane nonce → Google token → Plane account. */
    fun signInWithGoogle() {
        viewModelScope.launch {
            // The nonce comes from the Plane before the account picker opens.
            val nonce = if (demo) null else
                when (val r = PlaneSignIn(transport).nonce()) {
                    is WireResult.Ok -> r.value
                    else -> {
                        say(if (r is WireResult.Busy) R.string.wire_busy
                            else R.string.wire_not_connected)
                        onOnboarding(OnboardingEvent.SignInDeclined)
                        return@launch
                    }
                }
            val account = signIn.oneTap(nonce)
            val signedIn = if (account != null && !demo) {
                val r = account.idToken
                    ?.let { PlaneSignIn(transport).google(it) }
                if (r is WireResult.Ok) {
                    store.save(store.load()
                        .copy(coreUser = r.value.user))
                    prefs = store.load()
                    account
                } else {
                    say(R.string.wire_not_connected)
                    null
                }
            } else account
            if (account == null && !demo) say(R.string.google_not_set_up)
            onOnboarding(
                if (signedIn != null) OnboardingEvent.SignedIn(signedIn)
                else OnboardingEvent.SignInDeclined,
            )
        }
    }

    // ── the picked attachment waiting for its words ────────────────────────────

    var draftAttachment by mutableStateOf<Attachment?>(null)
        private set

    /** A file the user picked: read off the main thread and staged until sent. */
    fun attachPicked(uri: Uri) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            draftAttachment = withContext(Dispatchers.IO) { readAttachment(app, uri) }
        }
    }

    fun dropAttachment() { draftAttachment = null }

    private fun sendAttachment(text: String, att: Attachment) {
        draftAttachment = null
        // One message carrying the words and the file together.
        chat.add(YouSent(newId(), clock(), text, att))
        viewModelScope.launch {
            working = true
            delay(if (demo) 1_200 else 300)
            working = false
            val reply = when {
                !demo -> resolveString(R.string.ui_attach_local)
                att.isImage -> resolveString(R.string.ui_attach_photo)
                else -> resolveString(R.string.ui_attach_file, att.name)
            }
            chat.add(BeingSays(newId(), clock(), reply))
        }
    }

    /** The call screen. */
    fun callTapped() { calling = true }

    /** Names the Being in the user's own words — the header follows instantly. */
    fun rename(raw: String) {
        val name = AssistantName.clean(raw) ?: return
        store.save(prefs.copy(assistantName = name))
        prefs = store.load()
    }

    /** Paints the whole app dark or light — the Settings switch moves it at once. */
    fun setTheme(theme: ThemeChoice) {
        store.save(prefs.copy(theme = theme))
        prefs = store.load()                 // truth back from saving, never from memory
    }

    fun send(text: String) {
        val said = text.trim()
        val staged = draftAttachment
        if (staged != null) { sendAttachment(said, staged); return }
        if (said.isEmpty()) return
        chat.add(YouSaid(newId(), clock(), said))
        viewModelScope.launch {
            working = true
            val sent = runCatching { session.say(said) }.isSuccess
            if (demo) delay(1_400)
            working = false
            chat.add(BeingSays(
                newId(), clock(),
                resolveString(if (sent) R.string.ack_message
                    else R.string.wire_not_connected),
            ))
            if (demo || !sent) return@launch
            // No push: re-read a few times so the answer shows up.
            repeat(6) { delay(2_500); refresh() }
        }
    }

    /** Answers an ask card; money and proof-needing answers go on to their own flows. */
    fun answerAsk(approvalId: String, method: Method, yes: Boolean) {
        viewModelScope.launch {
            val outcome = runCatching { asks.answer(approvalId, method, yes) }
                .getOrElse { say(R.string.wire_not_connected); return@launch }
            when (outcome) {
                is AskBook.Outcome.Sent -> settled(approvalId, yes)

                AskBook.Outcome.AlreadyAnswered -> {}

                // Money needs the sheet's calm and its refusal path.
                AskBook.Outcome.NeedsConfirmItsYou -> openMoney(approvalId)

                // This phone signs the approval, if its key is enrolled.
                AskBook.Outcome.NeedsProof -> {
                    val approval = pending.firstOrNull { it.id == approvalId } ?: return@launch
                    if (!phoneAdded || !deviceKey.exists()) {
                        say(R.string.yes_needs_phone)
                        return@launch
                    }
                    sheet = null
                    signRequest = approval
                }
            }
        }
    }

    /**
     * Callback once this phone has signed. Only a non-blank signature over
     * exactly the requested approval's challenge is sent on.
     */
    fun askSigned(approvalId: String, signed: SignedChallenge) {
        val request = signRequest?.takeIf { it.id == approvalId } ?: return
        signRequest = null
        if (!signed.challenge.contentEquals(Challenges.approval(request)) ||
            signed.signatureB64.isBlank()
        ) return
        viewModelScope.launch {
            val out = runCatching {
                val proof = DeviceProof(identity.deviceId, signed.signatureB64, signed.keyId)
                asks.confirmed(approvalId, proof)
            }
                .getOrElse { say(R.string.wire_not_connected); return@launch }
            // A yes the cloud refuses (a key it doesn't hold, an expired question) is not shown as said.
            if (out is AskBook.Outcome.Sent) {
                if (out.decision.decision == Verdict.DENY) say(R.string.phone_refused) else settled(approvalId, true)
            }
        }
    }

    fun askSignFailed(f: ConfirmItsYou.Failure) {
        signRequest = null
        when (f) {
            ConfirmItsYou.Failure.CANCELLED -> {}
            ConfirmItsYou.Failure.KEY_CHANGED -> phoneKeyChanged()
            ConfirmItsYou.Failure.NO_KEY -> say(R.string.yes_needs_phone)
            else -> say(R.string.yes_no_fingerprint)
        }
    }

    fun phoneKeyChanged() {
        identity.added = false
        phoneAdded = false
        say(R.string.confirm_key_changed)
    }

    private suspend fun settled(approvalId: String, allow: Boolean) {
        chat.indexOfFirst { it is AskCard && it.approvalId == approvalId }
            .takeIf { it >= 0 }
            ?.let { i -> chat[i] = (chat[i] as AskCard).copy(answer = allow) }
        celebrate()
        refresh()
        eveningIfQuiet()
    }

    /** Enrols this phone's hardware key with the Plane, confirmed by the owner's passkey. */
    fun setUpThisPhone(key: HardwareKey) {
        if (demo) {
            prepareDemoKey()
            say(if (phoneAdded) R.string.phone_added else R.string.phone_key_not_ready)
            return
        }
        if (!credentialPasskey.ready || bearer == null) {
            say(R.string.phone_needs_passkey)
            return
        }
        viewModelScope.launch {
            val api = DevicesApi(transport, user)
            val enrolment = DeviceEnrolment(api, user, identity.deviceId)
            val result = enrolment.enrol(key, passkey)
            if (result is WireResult.Ok) {
                identity.added = true
                phoneAdded = true
                deviceStopped = false
                startDevicePolling()
            }
            say(result.wireWords(
                ok = R.string.phone_added,
                needsPasskey = R.string.phone_needs_passkey,
            ))
        }
    }

    /** Removing a phone takes the owner's passkey again. */
    fun removeThisPhone() {
        if (demo) {
            deviceKey.delete()
            identity.added = false
            phoneAdded = false
            say(R.string.phone_removed)
            return
        }
        viewModelScope.launch {
            val api = DevicesApi(transport, user)
            val enrolment = DeviceEnrolment(api, user, identity.deviceId)
            val result = enrolment.revoke(passkey)
            if (result is WireResult.Ok) {
                deviceKey.delete()
                identity.added = false
                phoneAdded = false
                // A revoked device gets no more commands, so stop asking.
                polling?.cancel()
            }
            say(result.wireWords(
                ok = R.string.phone_removed,
                needsPasskey = R.string.phone_remove_needs_passkey,
            ))
        }
    }

    private fun WireResult<*>.wireWords(ok: Int, needsPasskey: Int): Int = when (this) {
        is WireResult.Ok -> ok
        WireResult.NeedsPasskey -> needsPasskey
        WireResult.KeyNotReady -> R.string.phone_key_not_ready
        WireResult.SignedOut -> R.string.wire_signed_out
        WireResult.Busy -> R.string.wire_busy
        WireResult.AlreadyAdded -> R.string.phone_already_added
        is WireResult.Refused -> R.string.phone_refused
        WireResult.Unreachable -> R.string.wire_not_connected
    }

    /** Changes whether the Being may see the screen. */
    fun setScreenConsent(on: Boolean, key: HardwareKey? = null) {
        viewModelScope.launch { setScreenConsentBody(on, key) }
    }

    // ── the one-time "want the Being to see your screen?" sheet ─────────────

    /**
     * Files the question away the moment the sheet opens — never tied to the
     * user's choice, or a back-press or a dismiss tap and it would come back.
     */
    fun screenAskSeen() {
        if (prefs.screenAsked) return
        store.save(prefs.copy(screenAsked = true))
        prefs = store.load()
    }

    /** Opens the money moment for one pending approval. */
    fun openMoney(approvalId: String) {
        val approval = pending.firstOrNull { it.id == approvalId } ?: return
        money = MoneyMoment(approval) { allow, assertion ->
            val answer = moneyAnswer(allow, assertion, identity.deviceId)
                ?: return@MoneyMoment Decision(
                    Verdict.DENY, Reason.APPROVAL_MISMATCH, null, false,
                )
            session.resolve(approval, answer)
        }
        moneyPhase = MoneyMoment.Phase.SHOWING
        moneyNote = null
        sheet = null                          // one surface at a time
    }

    /** Re-reads and opens the first approval that needs the passkey. */
    fun openFirstMoney() {
        viewModelScope.launch {
            refresh()
            val first = pending.firstOrNull { it.method == Method.PASSKEY }
                ?: return@launch
            openMoney(first.id)
        }
    }

    /** The bytes the phone's key is to sign, or null when nothing is being shown. */
    fun beginMoneyConfirm(): ByteArray? {
        val current = money ?: return null
        if (current.phase != MoneyMoment.Phase.SHOWING) return null
        val sealed = current.beginConfirm()
        moneyPhase = current.phase
        return sealed
    }

    fun moneyConfirmed(signed: SignedChallenge) {
        val current = money ?: return
        viewModelScope.launch { confirmMoney(current, signed) }
    }

    fun moneyConfirmFailed(note: String) {
        money?.let { it.confirmFailed(); moneyPhase = it.phase }
        moneyNote = note
    }

    fun moneyDecline() {
        val current = money ?: return
        viewModelScope.launch {
            val settled = runCatching { current.decline() }
            if (settled.isFailure) {
                moneyNote = resolveString(R.string.wire_not_connected)
                return@launch
            }
            moneyPhase = current.phase
            moneyNote = resolveString(R.string.money_not_paid)
            afterMoney(current)
        }
    }

    fun closeMoney() { money = null }

    internal suspend fun afterMoney(m: MoneyMoment) {
        if (m.phase == MoneyMoment.Phase.SHOWING ||
            m.phase == MoneyMoment.Phase.CONFIRMING) return
        // The card in the chat stops asking once the moment is settled.
        chat.indexOfFirst { it is MoneyCard && it.approvalId == m.approval.id }
            .takeIf { it >= 0 }
            ?.let { i -> chat[i] = (chat[i] as MoneyCard).copy(settled = true) }
        refresh()
        eveningIfQuiet()
    }

    /** The demo day's one calm line, once, the moment there is nothing left to answer. */
    private fun eveningIfQuiet() {
        if (!demo || pending.isNotEmpty()) return
        viewModelScope.launch {
            delay(2_500)
            if (chat.none { it.id == "evening" }) chat.add(
                BeingSays("evening", "21:00",
                    resolveString(R.string.demo_evening)),
            )
        }
    }

    fun pause() {
        // Stopping needs no signature.
        viewModelScope.launch {
            runCatching { session.setStopped(true) }
                .onSuccess { stopped = it }
                .onFailure { say(R.string.wire_not_connected) }
        }
    }

    /** A fresh random challenge for the signature that resumes the Being. */
    fun resumeChallenge(): ByteArray = ByteArray(32).also { random.nextBytes(it) }

    fun resume(signed: SignedChallenge) {
        viewModelScope.launch {
            runCatching {
                session.setStopped(
                    false,
                    DeviceAssertion(Challenges.hex(signed.challenge), signed.signatureB64, signed.keyId),
                )
            }
                .onSuccess { stopped = it }
                .onFailure { say(R.string.wire_not_connected) }
        }
    }

    /** Forgets one memory. */
    fun forget(id: String) { memory.removeAll { it.id == id } }

    /** Says a call is coming, then rings through the system notification five seconds later. */
    fun ringSoon() {
        chat.add(BeingSays(newId(), clock(), resolveString(R.string.ring_soon)))
        viewModelScope.launch {
            delay(5_000)
            CallNotifier.ring(getApplication(), displayName)
        }
    }

    private fun celebrate() {
        justDone = true
        viewModelScope.launch { delay(1_800); justDone = false }
    }

    /** Re-reads pending approvals and the signed record, then new feed items when connected. */
    internal suspend fun refresh() {
        runCatching {
            pending = session.pendingApprovals()
            records = session.records().reversed()
            chainOk = session.chainOk()
        }
        if (demo || bearer == null) return
        // Only feed items not already in the chat are added.
        runCatching {
            // Read after the fetch, so a re-read that overlapped this one isn't added twice.
            val feed = session.feed()
            val known = chat.map { it.id }.toSet()
            chat.addAll(FeedMapper.toChat(feed, known) { at ->
                runCatching {
                    OffsetDateTime.parse(at).atZoneSameInstant(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("H:mm"))
                }.getOrDefault("")
            })
        }
    }

    var autoSetup by mutableStateOf(false)
        private set

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun newId() = "c${++counter}"
    internal fun clock(): String =
        LocalTime.now().format(DateTimeFormatter.ofPattern("H:mm"))

    private var counter = 0

    /** Plays the demo day from the dummy cloud, once per run. */
    private fun seedDemoDay(welcome: Boolean) {
        if (seeded) return
        seeded = true
        val tone = prefs.tone
        cloud?.let { demoCloud ->
            viewModelScope.launch { seedDemoDay(demoCloud, welcome, tone) }
        }
    }

    private var seeded = false

    companion object {
        const val OWNER = "me"
        const val PASSKEY_OWNER = "owner"
        const val POLL_MS = 6_000L
        const val POLL_SLOW_MS = 20_000L
    }
}
