package app.being.assistant.domain

/**
 * Everything the onboarding flow has collected so far.
 */
data class OnboardingState(
    val step: Step = Step.DARK,
    val suggestedName: String,

    val slips: String? = null,
    val whoMatters: String? = null,
    val neverWithoutAsking: String? = null,

    val tone: Tone = Tone.CALM_FRIEND,
    /** Whether the user has changed the tone rather than keeping the default. */
    val toneTouched: Boolean = false,
    val theme: ThemeChoice = ThemeChoice.DARK,
    val nameDraft: String = suggestedName,
    val name: String? = null,

    /** The signed-in account; null while the user has not signed in. */
    val account: Account? = null,
    val signInDeclined: Boolean = false,

    val phone: String? = null,
    val phoneInvalid: Boolean = false,
    /** Null until the user says whether the phone number carries WhatsApp. */
    val whatsappOnPhone: Boolean? = null,

    /** The channels connected during onboarding. */
    val extraChannels: Map<ChannelKind, String> = emptyMap(),
)
