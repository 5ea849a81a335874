/*
 * Exercises the app's pure domain rules without Android. These are the onboarding reducer and its
 * finish into prefs, channel config parsing, AskBook's once-only answers, MoneyMoment's phases,
 * FeedMapper's cards, AssistantName cleaning and ScreenConsentGate. Each test feeds inputs in and
 * reads state back. Network replies are lambdas that either record what was sent or throw
 * IOException to model a failure.
 */
package app.being.assistant.domain

import app.being.assistant.domain.OnboardingEvent.Answered
import app.being.assistant.domain.OnboardingEvent.ChannelOffered
import app.being.assistant.domain.OnboardingEvent.PhoneGiven
import app.being.core.Answer
import app.being.core.Approval
import app.being.core.Decision
import app.being.core.DeviceProof
import app.being.core.FeedItem
import app.being.core.Method
import app.being.core.Reason
import app.being.core.Shown
import app.being.core.Verdict
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's pure rules: onboarding, channels, the ask book, the money moment, the feed, names, screen consent. */
class DomainRulesTest {

    /**
     * Events that don't fit the current step are ignored, and a blank answer doesn't advance. A
     * 300-character answer is cut to 280 and moves on to PICK_TONE. A name that cleans to nothing
     * keeps "Nova", and an invalid phone stays on ASK_PHONE with phoneInvalid set.
     */
    @Test fun onboardingMovesStepByStepAndKeepsOnlyUsableAnswers() {
        var s = Onboarding.start("Nova")
        // Folds each event through reduce, replacing s each time.
        fun go(vararg es: OnboardingEvent) = es.forEach { s = Onboarding.reduce(s, it) }
        go(OnboardingEvent.Woke) // out of order: nothing moves
        assertEquals(Step.DARK, s.step)
        go(OnboardingEvent.Ignited, OnboardingEvent.Woke, OnboardingEvent.HelloSeen, Answered("   "))
        assertEquals(Step.ASK_SLIPS, s.step)
        go(Answered("x".repeat(300)), OnboardingEvent.TonePicked(Tone.MATCHES_ME))
        assertEquals(Triple(280, Step.PICK_TONE, true), Triple(s.slips!!.length, s.step, s.toneTouched))
        go(OnboardingEvent.Next, Answered("mum"), OnboardingEvent.ThemePicked(ThemeChoice.LIGHT), OnboardingEvent.Next,
            Answered("money"), OnboardingEvent.NameTyped(" \u0007 "), OnboardingEvent.NameConfirmed, OnboardingEvent.SignInDeclined)
        assertEquals(Triple("Nova", Step.SIGN_IN, true), Triple(s.name, s.step, s.signInDeclined))
        go(OnboardingEvent.SignedIn(Account("Asha Rao", "asha@mail.example")), PhoneGiven("12345"))
        assertEquals(Step.ASK_PHONE to true, s.step to s.phoneInvalid)
        // The valid phone is stored without spaces or dashes. Telegram's address is trimmed, while
        // the blank Slack address and the SMS "x" are dropped.
        go(PhoneGiven("+91 98765-43210"), OnboardingEvent.WhatsAppAnswered(false),
            ChannelOffered(ChannelKind.TELEGRAM, "  @asha "), ChannelOffered(ChannelKind.SLACK, "  "),
            ChannelOffered(ChannelKind.SMS, "x"), OnboardingEvent.ChannelsDone)
        assertEquals(Triple("+919876543210", false, Step.DONE), Triple(s.phone, s.whatsappOnPhone, s.step))
        assertEquals(mapOf(ChannelKind.TELEGRAM to "@asha"), s.extraChannels)

        // finish throws for a flow that has only just started.
        assertTrue(runCatching { Onboarding.finish(Onboarding.start("Nova"), InMemoryPrefs()) }.isFailure)
        // The coreUser already in prefs survives finish, kept next to the onboarding answers.
        val prefs = InMemoryPrefs(UserPrefs(coreUser = "u1"))
        Onboarding.finish(s, prefs)
        with(prefs.load()) {
            assertTrue(onboarded)
            assertEquals(listOf("Asha Rao", "asha@mail.example", "u1", "Nova", "mum"),
                listOf(ownerName, ownerEmail, coreUser, assistantName, whoMatters))
            assertEquals(Tone.MATCHES_ME to ThemeChoice.LIGHT, tone to theme)
        }
    }

    /**
     * An unknown channel status reads NOT_CONNECTED. An unknown primary, a missing channels object
     * or a non-object root makes the whole parse null.
     */
    @Test fun channelConfigParsesWholeOrNotAtAll() {
        val s = Channels.parse(Json.parseToJsonElement("""{"phone":"+12025550100","whatsapp_on_phone":true,
            "primary":"telegram","primary_source":"owner",
            "channels":{"telegram":{"status":"connected","address":"@a"},"sms":{"status":"bogus"}}}"""))!!
        // primary_source "owner" sets ownerPicked.
        assertEquals(ChannelKind.TELEGRAM to true, s.primary to s.ownerPicked)
        assertEquals(ChannelStatus.CONNECTED, s.statusOf(ChannelKind.TELEGRAM))
        assertEquals(ChannelStatus.NOT_CONNECTED, s.statusOf(ChannelKind.SMS))
        assertEquals(mapOf(ChannelKind.TELEGRAM to "@a"), s.address)
        assertNull(Channels.parse(Json.parseToJsonElement("""{"primary":"fax","channels":{}}""")))
        assertNull(Channels.parse(Json.parseToJsonElement("""{"primary":"sms"}""")))
        assertNull(Channels.parse(JsonArray(emptyList())))
    }

    /**
     * PASSKEY needs the confirm step, and a CHAT yes needs proof. A failed send rethrows and
     * leaves the ask unanswered, so it can be retried. Once a reply is sent, any later answer or
     * proof returns AlreadyAnswered.
     */
    @Test fun askIsAnsweredOnceAndAFailedReplyReopensIt() = runBlocking {
        var down = true
        val sent = mutableListOf<Answer>()
        // The reply throws while down is true; otherwise it records the answer and returns a deny.
        val book = AskBook { _, a -> if (down) throw IOException("down"); sent += a; Decision(Verdict.DENY, Reason.OWNER_REJECTED, suspicious = false) }
        assertEquals(AskBook.Outcome.NeedsConfirmItsYou, book.answer("a1", Method.PASSKEY, true))
        assertEquals(AskBook.Outcome.NeedsProof, book.answer("a1", Method.CHAT, true))
        assertTrue(runCatching { book.answer("a1", Method.CHAT, false) }.exceptionOrNull() is IOException)
        assertNull(book.answerOf("a1"))
        down = false
        assertTrue(book.answer("a1", Method.CHAT, false) is AskBook.Outcome.Sent)
        assertEquals(AskBook.Outcome.AlreadyAnswered, book.confirmed("a1", DeviceProof("d", "sig")))
        assertEquals(AskBook.Outcome.AlreadyAnswered, book.answer("a1", Method.CHAT, true))
        // Only the single no reached the reply, and answerOf reports it as false.
        assertEquals(false to listOf<Answer>(Answer.No), book.answerOf("a1") to sent)
    }

    /**
     * A signature over bytes other than the beginConfirm challenge sends nothing and drops back to
     * SHOWING, as confirmFailed does. Only a matching challenge reaches the reply, whose verdict
     * picks APPROVED or REFUSED. Declining sends a no and lands in DECLINED, but after approval it
     * returns null.
     */
    @Test fun moneyMomentResolvesOnlyASignatureOverItsOwnChallenge() = runBlocking {
        val approval = Approval("ap-1", "a".repeat(64), Method.PASSKEY, Shown("w", "d", "9 USD", "c", "y"),
            "2030-01-01T00:00:00Z", "b".repeat(32))
        val asked = mutableListOf<Boolean>()
        fun moment(v: Verdict) = MoneyMoment(approval) { yes, _ -> asked += yes; Decision(v, Reason.AUTO, suspicious = false) }
        val m = moment(Verdict.ALLOW)
        val challenge = m.beginConfirm()
        assertEquals(MoneyMoment.Phase.CONFIRMING, m.phase)
        // ByteArray(32) is not the challenge, so no reply goes out.
        assertNull(m.confirmed(SignedChallenge(ByteArray(32), "sig", "k")))
        assertEquals(MoneyMoment.Phase.SHOWING, m.phase)
        m.beginConfirm(); m.confirmFailed()
        assertEquals(MoneyMoment.Phase.SHOWING, m.phase)
        m.beginConfirm()
        assertEquals(Verdict.ALLOW, m.confirmed(SignedChallenge(challenge, "sig", "k"))?.decision)
        assertEquals(MoneyMoment.Phase.APPROVED, m.phase)
        assertNull(m.decline())
        // A fresh moment accepts the first moment's challenge, so the challenge is derived from
        // the approval alone.
        val refused = moment(Verdict.DENY).also { it.beginConfirm(); it.confirmed(SignedChallenge(challenge, "sig", "k")) }
        val declined = moment(Verdict.DENY).also { it.decline() }
        assertEquals(MoneyMoment.Phase.REFUSED to MoneyMoment.Phase.DECLINED, refused.phase to declined.phase)
        // Three replies reached the cloud: the two signed yeses and the decline's no. The
        // mismatched signature and the decline after approval sent nothing.
        assertEquals(listOf(true, true, false), asked)
    }

    /**
     * Item 1 is skipped because "f:1" is already in the set, and kind "weird" is skipped. The rest
     * become cards with ids prefixed "f:".
     */
    @Test fun feedItemsBecomeCardsOnceAndUnknownKindsAreSkipped() {
        val feed = listOf(
            FeedItem("1", "t", "message", "hi"), FeedItem("2", "t", "money", "pay?", approvalId = "ap-2"),
            FeedItem("3", "t", "ask", "ok?"), FeedItem("4", "t", "done", "sent", proof = listOf("r1", "r2")),
            FeedItem("5", "t", "weird", "?"),
        )
        // The time formatter is fixed, so the output doesn't depend on the clock.
        val out = FeedMapper.toChat(feed, setOf("f:1")) { "9:00" }
        assertEquals(listOf("f:2", "f:3", "f:4"), out.map { it.id })
        assertEquals("ap-2", (out[0] as MoneyCard).approvalId)
        assertTrue(out[1] is BeingSays) // an ask without an approval is only a line
        assertEquals("r1, r2", (out[2] as DoneCard).proof.record)
    }

    /**
     * Whitespace runs collapse to one space and control characters are removed. A name made only
     * of controls cleans to null. Length is capped at 24 code points, so an emoji made of a
     * surrogate pair counts once.
     */
    @Test fun assistantNameIsCleaned() {
        assertEquals("Ada Bo", AssistantName.clean("  Ada \t\n Bo\u0000 "))
        assertNull(AssistantName.clean(" \u0007 "))
        assertEquals(24, AssistantName.clean("\uD83D\uDE00".repeat(30))!!.codePoints().count().toInt())
        // display falls back to the given default when the stored name is blank.
        assertEquals("Being", AssistantName.display(UserPrefs(assistantName = "  "), "Being"))
    }

    /**
     * In demo mode the gate returns the requested value even when the write fails or reports
     * false. Otherwise it shows on only when the write returns true, and a throwing write counts
     * as off.
     */
    @Test fun screenConsentShowsOnOnlyWhenTheGrantTook() = runBlocking {
        val writes = mutableListOf<Boolean>()
        assertFalse(ScreenConsentGate.apply(false, demo = true) { writes += it; throw IOException() })
        assertTrue(ScreenConsentGate.apply(true, demo = true) { writes += it; false })
        assertFalse(ScreenConsentGate.apply(true, demo = false) { writes += it; false })
        assertFalse(ScreenConsentGate.apply(true, demo = false) { throw IOException() })
        assertTrue(ScreenConsentGate.apply(true, demo = false) { true })
        assertEquals(listOf(false, true), writes)
    }
}
