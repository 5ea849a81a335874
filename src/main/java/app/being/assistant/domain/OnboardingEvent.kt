/*
 * Defines the closed set of onboarding events: payload-free steps are singletons, while the others
 * carry text, a yes/no answer, an account, or a chosen tone, theme or channel; being sealed, a
 * `when` over these events can be exhaustive.
 */
package app.being.assistant.domain

// An event in the onboarding flow.
sealed interface OnboardingEvent {
    data object Woke : OnboardingEvent
    data object Ignited : OnboardingEvent
    data object HelloSeen : OnboardingEvent
    /**
     * Carries the text exactly as given; nothing here checks or trims it.
     */
    data class NameTyped(val text: String) : OnboardingEvent
    data object NameConfirmed : OnboardingEvent
    data class WhatsAppAnswered(val yes: Boolean) : OnboardingEvent
    data class PhoneGiven(val text: String) : OnboardingEvent
    data object ChannelsDone : OnboardingEvent
    data class SignedIn(val account: Account) : OnboardingEvent
    data object SignInDeclined : OnboardingEvent
    data class Answered(val text: String) : OnboardingEvent
    data object Next : OnboardingEvent
    data class TonePicked(val tone: Tone) : OnboardingEvent
    data class ThemePicked(val theme: ThemeChoice) : OnboardingEvent
    data class ChannelOffered(val kind: ChannelKind, val address: String) : OnboardingEvent
}
