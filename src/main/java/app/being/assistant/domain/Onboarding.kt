/*
 * Onboarding is driven by a pure reducer: a caller gets an initial state from start, passes each
 * UI event through reduce, and calls finish once the step reaches DONE. Every transition returns a
 * copy of OnboardingState, so the shown code never mutates the previous state. The steps run DARK,
 * IGNITE, HELLO, ASK_SLIPS, PICK_TONE, ASK_WHO, PICK_THEME, ASK_NEVER, NAME_IT, SIGN_IN,
 * ASK_PHONE, ASK_WHATSAPP, MORE_CHANNELS, DONE. The three free-text questions share one Answered
 * event, and the current step decides which field it fills.
 */
package app.being.assistant.domain

/**
 * Onboarding as a small state machine: each event moves the state only
 * from the step it belongs to, otherwise the state stays as it is.
 * Sign-in comes before finishing, and [finish] saves the result to prefs.
 */
object Onboarding {

    /**
     * Only the suggested name is set here, and it is also the fallback assistant name at
     * NameConfirmed.
     */
    fun start(suggestedName: String) = OnboardingState(suggestedName = suggestedName)

    /**
     * An event that does not belong to the current step returns the same state instance,
     * unchanged.
     */
    fun reduce(s: OnboardingState, e: OnboardingEvent): OnboardingState = when (e) {
        OnboardingEvent.Ignited ->
            if (s.step == Step.DARK) s.copy(step = Step.IGNITE) else s
        OnboardingEvent.Woke ->
            if (s.step == Step.IGNITE) s.copy(step = Step.HELLO) else s
        OnboardingEvent.HelloSeen ->
            if (s.step == Step.HELLO) s.copy(step = Step.ASK_SLIPS) else s

        is OnboardingEvent.Answered -> answer(s, e.text.trim())

        is OnboardingEvent.TonePicked ->
            if (s.step == Step.PICK_TONE) s.copy(tone = e.tone, toneTouched = true) else s
        is OnboardingEvent.ThemePicked ->
            if (s.step == Step.PICK_THEME) s.copy(theme = e.theme) else s

        // The user's own advance out of every discrete selection screen.
        OnboardingEvent.Next -> when (s.step) {
            // Next advances even when no tone was picked, so the default tone is kept; toneTouched
            // only records a real pick.
            Step.PICK_TONE -> s.copy(step = Step.ASK_WHO)
            Step.PICK_THEME -> s.copy(step = Step.ASK_NEVER)
            else -> s
        }

        is OnboardingEvent.NameTyped ->
            if (s.step == Step.NAME_IT) s.copy(nameDraft = e.text.take(64)) else s
        // If AssistantName.clean rejects the draft by returning null, the name falls back to
        // suggestedName.
        OnboardingEvent.NameConfirmed -> if (s.step == Step.NAME_IT) {
            s.copy(step = Step.SIGN_IN, name = AssistantName.clean(s.nameDraft) ?: s.suggestedName)
        } else s

        is OnboardingEvent.SignedIn ->
            if (s.step == Step.SIGN_IN) s.copy(step = Step.ASK_PHONE, account = e.account, signInDeclined = false) else s
        // Declining only sets a flag and the step stays at SIGN_IN; a later SignedIn clears the
        // flag and moves on.
        OnboardingEvent.SignInDeclined ->
            if (s.step == Step.SIGN_IN) s.copy(signInDeclined = true) else s

        // An invalid number is only flagged; nothing is stored.
        is OnboardingEvent.PhoneGiven -> if (s.step == Step.ASK_PHONE) {
            // The normalized number from Channels.normalizePhone is what gets stored, and a later
            // valid entry clears phoneInvalid.
            val e164 = Channels.normalizePhone(e.text)
            if (e164 == null) s.copy(phoneInvalid = true)
            else s.copy(step = Step.ASK_WHATSAPP, phone = e164, phoneInvalid = false)
        } else s

        is OnboardingEvent.WhatsAppAnswered ->
            if (s.step == Step.ASK_WHATSAPP) s.copy(whatsappOnPhone = e.yes, step = Step.MORE_CHANNELS) else s

        is OnboardingEvent.ChannelOffered -> {
            val address = e.address.trim().take(254)
            if (s.step != Step.MORE_CHANNELS || !e.kind.needsAddress || address.isEmpty()) s
            else s.copy(extraChannels = s.extraChannels + (e.kind to address))
        }
        OnboardingEvent.ChannelsDone ->
            if (s.step == Step.MORE_CHANNELS) s.copy(step = Step.DONE) else s
    }

    /**
     * Empty answers are ignored, and longer text is cut to 280 characters, so a 300-character
     * reply keeps only its first 280.
     */
    private fun answer(s: OnboardingState, a: String): OnboardingState {
        if (a.isEmpty()) return s
        val text = a.take(280)
        return when (s.step) {
            Step.ASK_SLIPS -> s.copy(slips = text, step = Step.PICK_TONE)
            Step.ASK_WHO -> s.copy(whoMatters = text, step = Step.PICK_THEME)
            Step.ASK_NEVER -> s.copy(neverWithoutAsking = text, step = Step.NAME_IT)
            else -> s
        }
    }

    /** Write everything learned, including the who-are-you, through the port. */
    fun finish(s: OnboardingState, prefs: Prefs) {
        // Each check throws IllegalStateException: the first before any SignedIn, the second
        // before ChannelsDone has reached DONE.
        checkNotNull(s.account) { "sign-in comes before finishing" }
        check(s.step == Step.DONE) { "not done yet" }
        // Copying onto the loaded prefs means that any field not listed here keeps its saved
        // value.
        prefs.save(
            prefs.load().copy(
                onboarded = true,
                assistantName = s.name,
                tone = s.tone,
                theme = s.theme,
                slips = s.slips,
                whoMatters = s.whoMatters,
                neverWithoutAsking = s.neverWithoutAsking,
                ownerName = checkNotNull(s.account).name,
                ownerEmail = checkNotNull(s.account).email,
            )
        )
    }
}
