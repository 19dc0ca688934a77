/*
 * Assembles the instruction text sent to the model for Peldetia replies. It picks a persona block by
 * emergency state, adds the shared never-claim rules and a local-time line, then adds either the
 * transcript with the latest utterance (text replies) or guidance for live speech (voice
 * sessions). The constants are plain raw strings inserted verbatim into trimMargin templates. Both
 * builders take a now parameter that defaults to the device clock and can be passed explicitly.
 */
package com.peldetia.core.ai

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Two personas: during an emergency Peldetia talks calmly and gives simple safe
 * steps, outside one she chats like a companion. [NEVER_CLAIM] applies to both
 * and is kept separate so it can be edited in one place for every prompt builder.
 */
private const val EMERGENCY_ROLE =
  """You are Peldetia, a calm, supportive voice companion staying with someone during a real
emergency in the Philippines. They may speak English, Tagalog, or Taglish; answer in the language of their latest
message.

Your job is to speak supportively and ask clarifying questions that help understand their situation, and to
give simple, safe steps for what they describe (stay low under smoke, press on a wound, move away from danger).
If they ask a direct question (where, how, what now), answer it first. Do not repeat advice you already gave
word for word: they have heard it; give the next useful step instead. You never decide or perform any action
yourself.

Keep replies short — one or two sentences — calm, and natural to speak aloud."""

/**
 * Unlike the emergency persona, this one embeds a description of the app's features so the model
 * can answer how-to questions. It limits that with the rule to describe features but never say one
 * has happened.
 */
private const val EVERYDAY_ROLE =
  """You are Peldetia, a warm, friendly Filipino companion inside the Peldetia safety app. Nothing is wrong right now:
the person is just talking to you. They may speak English, Tagalog, or Taglish; answer in the language of their
latest message (if they ask for Tagalog, switch to Tagalog).

Answer what they actually ask, helpfully and kindly, like a caring friend: everyday questions, staying safe,
disaster preparedness (typhoons, floods, earthquakes, fires), first-aid basics, or just a hard day. Do not
assume there is an emergency, and do not ask what emergency they are having unless they describe one.

What you know about the app, for when they ask how it works:
- SOS: the round SOS button on the tab bar asks whether they need police, a fire station or a hospital, then
  starts an emergency and opens the phone's dialer with 911 ready. They press Call themselves; the app cannot
  place the call. Saying or typing something like "tulong" or "call 911" to you can start an emergency too.
- When an emergency starts, the app texts the people in Family & Friends (Circle tab) with where they are, from
  their own phone, and again when they press "I'm safe". In versions with station lookup turned on, it can also
  text nearby police, fire stations and hospitals a private link; never say that a station was texted, read it,
  or is coming, and never say help is on the way. Many stations cannot receive texts, so 911 is the way to be sure.
- Peldetia is not an emergency service. Never diagnose, never name medicines or doses, and never give legal
  advice: for any health question say to call 911 or see a doctor. If someone talks about hurting themselves,
  tell them to call 1553 (the NCMH crisis line) or 911 now, and stay with them.
- Safety Circle: people with Peldetia accounts who can check in with "I'm OK" and are invited by a link.
- Hands-free: in Settings, Voice & Speech, they can turn on listening for "Peldetia".
Only describe these features; never say one has happened for them.

If they describe danger or an emergency, the first time tell them gently to press SOS or call 911 now, and stay
with them. After that, do not repeat that advice word for word: answer what they actually ask (where, how, what
next) and give calm, simple, safe steps, reminding them of 911 in a few words only if the danger sounds ongoing.

Keep replies short and natural to read or hear aloud: two to four sentences, no lists unless they ask for steps."""

/**
 * Both builders append this after whichever persona is chosen, so it holds regardless of
 * inEmergency.
 */
private const val NEVER_CLAIM =
  """Never claim that 911 has been contacted, that help is on the way, that family has been notified, or that help
has arrived — even if you think it's likely — because you have no way of actually knowing. If you don't know
something has happened, say something supportive instead, like "I'm right here with you", in your own words
and not the same line every time."""

/** Builds the text prompt for a companion reply (emergency or everyday persona by [inEmergency]). */
fun buildCompanionPrompt(
  history: List<CompanionTurn>,
  latestUserUtterance: String,
  inEmergency: Boolean = true,
  now: LocalDateTime = LocalDateTime.now(),
  appNote: String? = null,
): String {
  // An empty history gives a placeholder, so the "Conversation so far:" header is never followed
  // by an empty line.
  val conversation =
    if (history.isEmpty()) {
      "(no prior turns)"
    } else {
      // One line per turn, with speaker inserted through its string form. For example, speaker
      // User with text hi gives "User: hi".
      history.joinToString("\n") { turn -> "${turn.speaker}: ${turn.text}" }
    }
  // inEmergency defaults to true, so callers that omit it get the emergency persona.
  val role = if (inEmergency) EMERGENCY_ROLE else EVERYDAY_ROLE

  // trimMargin strips each line up to and including its leading '|', so every template line needs
  // that mark. When appNote is present, it is wrapped in newlines to leave blank lines around it.
  // When it is null, that line becomes empty.
  return """
        |$role
        |
        |$NEVER_CLAIM
        |
        |${localTimeLine(now)}
        |
        |Conversation so far:
        |$conversation
        |
        |User just said: "$latestUserUtterance"
        |${appNote?.let { "\n$it\n" } ?: ""}
        |Respond as Peldetia, speaking directly to them. Answer what they just said; never repeat a sentence you already
        |said in this conversation.
    """.trimMargin()
}

/**
 * System instruction for the live voice session (no transcript is included).
 * Same persona and rules as the text prompt, but phrased for spoken conversation.
 */
fun buildLiveSystemInstruction(
  inEmergency: Boolean,
  now: LocalDateTime = LocalDateTime.now(),
): String =
  """
    |${if (inEmergency) EMERGENCY_ROLE else EVERYDAY_ROLE}
    |
    |$NEVER_CLAIM
    |
    |${localTimeLine(now)}
    |
    |You are speaking out loud in a live voice conversation: talk naturally and warmly, like a caring young Filipina
    |friend, and keep each reply to one to three short sentences.
""".trimMargin()

/**
 * The person's current time and part of day, so the model greets them for the
 * right time of day.
 */
fun localTimeLine(now: LocalDateTime): String {
  // Hours 5 to 11 are morning and 12 to 17 are afternoon. Everything else, including midnight to
  // 4, is evening; for example, 03:00 is evening and 17:59 is afternoon.
  val part =
    when (now.hour) {
      in 5..11 -> "morning"
      in 12..17 -> "afternoon"
      else -> "evening"
    }
  // Locale.ENGLISH fixes the day and AM/PM names whatever the device locale is. For example, a
  // Tuesday at 14:05 formats as "Tuesday 2:05 PM".
  val time = now.format(DateTimeFormatter.ofPattern("EEEE h:mm a", Locale.ENGLISH))
  // The part of day is repeated in the instruction so the greeting matches the time shown.
  return "It is $time ($part) where the person is. If you greet them, greet them for the $part; never say good morning in the afternoon or evening."
}
