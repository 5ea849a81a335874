/*
 * Builds a sample day for the owner by seeding a fake cloud first and then the local chat and
 * memory lists. The two approvals are seeded first because their returned ids are what the ask and
 * money cards reference. Chat entries use fixed ids and time strings, except the optional
 * greeting, which takes the current clock(). Only the morning line and the done card vary with the
 * tone, chosen through words(), and refresh() runs last.
 */
package app.being.assistant

import app.being.assistant.domain.AskCard
import app.being.assistant.domain.BeingSays
import app.being.assistant.domain.DoneCard
import app.being.assistant.domain.MemoryItem
import app.being.assistant.domain.MoneyCard
import app.being.assistant.domain.Proof
import app.being.assistant.domain.ThreadLine
import app.being.assistant.domain.Tone
import app.being.assistant.domain.words
import app.being.core.Action
import app.being.core.Evidence
import app.being.core.FakeCloud
import app.being.core.Label
import app.being.core.LabeledValue
import app.being.core.Labels
import app.being.core.Method
import app.being.core.Reason
import app.being.core.RecordKind
import app.being.core.Shown
import app.being.core.Task
import app.being.core.TaskState
import app.being.core.Verdict

import kotlinx.serialization.json.JsonPrimitive

/**
 * Seed a demo day: two approvals and two records in the cloud, a morning line, an action done
 * with proof, one ask card, one money card, and three labeled memory items.
 */
internal suspend fun BeingViewModel.seedDemoDay(cloud: FakeCloud, welcome: Boolean, tone: Tone) {
    // The invite's returned approval supplies the ask card's approvalId; its attendee, title and
    // slot values carry connector, being and email labels respectively.
    val ask = cloud.seedApproval(
        action = Action(user = BeingViewModel.OWNER, compartment = "personal", tool = "calendar.invite", args = mapOf(
            "attendees" to Labels.text("attendee@mail.example", Label.CONNECTOR),
            "title" to Labels.text(resolveString(R.string.demo_ask_title), Label.BEING),
            "slot" to Labels.text("2026-11-28T09:30:00Z", Label.EMAIL),
        )),
        method = Method.CHAT,
        shown = Shown(
            who = resolveString(R.string.demo_ask_who),
            whatData = resolveString(R.string.demo_ask_what),
            consequence = resolveString(R.string.demo_ask_consequence),
            why = resolveString(R.string.demo_ask_why),
        ),
        suspicious = false,
        plain = resolveString(R.string.demo_rec_3),
    )
    // The payment asks for a passkey and is steered by untrusted (email) values, unlike the
    // invite, which is approved in chat.
    val pay = cloud.seedApproval(
        action = Action(user = BeingViewModel.OWNER, compartment = "personal", tool = "payment.pay", args = mapOf(
            "payee" to Labels.text("Demo Vendor", Label.EMAIL),
            "amount" to LabeledValue(JsonPrimitive(4_860_000), listOf(Label.EMAIL)),
            "invoice" to Labels.text("2231", Label.EMAIL),
        )),
        method = Method.PASSKEY,
        shown = Shown(
            who = resolveString(R.string.demo_pay_who),
            whatData = resolveString(R.string.demo_pay_what),
            amount = resolveString(R.string.demo_pay_amount),
            consequence = resolveString(R.string.demo_pay_consequence),
            why = resolveString(R.string.demo_pay_why),
        ),
        suspicious = true,
        plain = resolveString(R.string.demo_rec_4),
    )
    // Two earlier decisions, for the email.read and email.send tools, are recorded as allowed, one
    // for an automatic reason and one for being within rules.
    cloud.seedRecord(resolveString(R.string.demo_rec_1), "email.read", Verdict.ALLOW, Reason.AUTO, RecordKind.DECISION)
    cloud.seedRecord(resolveString(R.string.demo_rec_2), "email.send", Verdict.ALLOW, Reason.WITHIN_RULES, RecordKind.DECISION)

    // The greeting is appended only when welcome is true, ahead of every demo line.
    if (welcome) {
        // Keeps the text before the first space of the stored owner name, e.g. "A B" gives "A" and
        // a name with no space stays whole; a null name becomes empty, which counts as blank.
        val first = (prefs.ownerName ?: "").substringBefore(' ')
        // A blank first name selects the nameless greeting; otherwise the first name and
        // displayName fill the format arguments.
        chat += BeingSays("welcome", clock(),
            if (first.isBlank()) resolveString(R.string.welcome_no_name, displayName)
            else resolveString(R.string.welcome_first, first, displayName))
    }
    // The morning line and the done card follow the owner's chosen tone.
    chat += BeingSays("d1", "8:00",
        resolveString(tone.words(calm = R.string.demo_morning_calm, pro = R.string.demo_morning_pro, match = R.string.demo_morning_match)))

    // The done card pairs its proof (three step lines, evidence, a two-line thread and a record
    // line) with a task already COMPLETED on a received reply.
    chat += DoneCard(
        "d2", "11:00",
        resolveString(tone.words(calm = R.string.demo_done_calm, pro = R.string.demo_done_pro, match = R.string.demo_done_match)),
        proof = Proof(
            steps = listOf(resolveString(R.string.demo_step_1), resolveString(R.string.demo_step_2),
                resolveString(R.string.demo_step_3)),
            evidence = resolveString(R.string.demo_evidence),
            thread = listOf(
                ThreadLine(resolveString(R.string.demo_thread_from_you), resolveString(R.string.demo_thread_you), false),
                ThreadLine(resolveString(R.string.demo_thread_from_rahul), resolveString(R.string.demo_thread_rahul), true),
            ),
            record = resolveString(R.string.demo_record_line),
        ),
        task = Task(id = "t-deck", state = TaskState.COMPLETED, evidence = Evidence.REPLY_RECEIVED),
    )
    // Links to the invite approval by id and keeps the same chat method.
    chat += AskCard(
        id = "d3", time = "12:30", text = resolveString(R.string.demo_ask_text),
        approvalId = ask.id, method = Method.CHAT,
    )
    // Links to the payment approval by id.
    chat += MoneyCard(id = "d4", time = "14:10", text = resolveString(R.string.demo_money_text),
        approvalId = pay.id)
    // The three memory items carry user, connector and email labels in turn.
    memory += MemoryItem("m1", resolveString(R.string.demo_mem_1), Label.USER)
    memory += MemoryItem("m2", resolveString(R.string.demo_mem_2), Label.CONNECTOR)
    memory += MemoryItem("m3", resolveString(R.string.demo_mem_3), Label.EMAIL)
    // Called once, after all cloud and local seeding.
    refresh()
}
