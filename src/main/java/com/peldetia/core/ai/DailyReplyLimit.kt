/*
 * Meters smart companion replies per account and calendar day, storing counts in ReplyCountStore
 * under a key built from the current user and date. The public methods are synchronized and always
 * recompute from the store rather than caching a count. The count only rises through recordReply,
 * which also republishes the remaining figure. refresh republishes it after outside changes such
 * as a new day or account.
 */
package com.peldetia.core.ai

import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks how many companion replies the signed-in user has received today and
 * holds on to the figure so the UI can show how many are left.
 *
 * The count is kept per user key and calendar day. A [limitPerDay] of null turns
 * the cap off entirely: nothing is recorded and [remaining] stays null.
 */
class DailyReplyLimit(
  /** The daily cap, or null for no cap. Read on every use, so it may change at runtime. */
  private val limitPerDay: () -> Int?,
  private val store: ReplyCountStore,
  /**
   * Read fresh every time the count is read or written, so a change of the
   * signed-in account is picked up without rebuilding this tracker.
   */
  private val userKey: () -> String?,
  private val today: () -> LocalDate = { LocalDate.now() },
) {
  // Published so the UI can observe the replies left; null when no cap applies.
  private val remainingState = MutableStateFlow(computeRemaining())
  // Read-only view of remainingState. It is seeded at construction, so it holds a value before any
  // method is called.
  val remaining: StateFlow<Int?> = remainingState.asStateFlow()

  private fun key(): String {
    val user = userKey()
    val date = today()
    // Both parts are read fresh on every call, so a new day or account gives a new key with its
    // own count. For example, user key u1 gives "u1|" followed by the ISO date, such as
    // yyyy-MM-dd.
    return "$user|$date"
  }

  /** Replies left today, never below zero. Returns null ("no cap") when
   * `limitPerDay()` is null; `store.read(key())` is only consulted otherwise.
   */
  private fun computeRemaining(): Int? {
    val limit = limitPerDay() ?: return null
    // Example: a limit of 16 with 5 stored gives 11; with 20 stored it gives -4, which is clamped
    // to 0.
    return (limit - store.read(key())).coerceAtLeast(0)
  }

  /** Re-reads the count from the store and publishes it to [remaining]. */
  @Synchronized
  fun refresh() {
    // Without this call the flow only changes in recordReply, so a date rollover or account switch
    // would not show until then.
    remainingState.value = computeRemaining()
  }

  /** Whether the signed-in account still has a reply left today. Always true
   * when no cap applies. */
  @Synchronized
  fun hasReplyLeft(): Boolean = (computeRemaining() ?: Int.MAX_VALUE) > 0

  /** Records one reply against the signed-in account for today. A no-op when
   * no cap applies, so an unmetered user never increments anything. */
  @Synchronized
  fun recordReply() {
    if (limitPerDay() == null) {
      return
    }
    val k = key()
    // Read-modify-write on one key. @Synchronized keeps two concurrent calls on this instance from
    // both reading the same value and losing an increment.
    store.write(k, store.read(k) + 1)
    // The figure is recomputed rather than decremented, so a limit changed at runtime is reflected
    // too.
    remainingState.value = computeRemaining()
  }

  // LIMIT_REPLY spells out its number in text, so it is not tied to FREE_REPLIES_PER_DAY.
  companion object {
    /** Number of free smart replies per calendar day. */
    const val FREE_REPLIES_PER_DAY = 16

    /**
     * The fixed reply given once an account has used up its daily replies.
     * It names the emergency controls that keep working without smart replies.
     */
    const val LIMIT_REPLY =
      "I've used up today's 16 smart replies, so I can only give simple answers " +
        "until tomorrow. SOS, calling 911 and texting your Family & Friends " +
        "still work, and typing \"tulong\" still starts SOS for you."

    /** True when [text] is exactly [LIMIT_REPLY], so the caller can surface
     * limit-reached UI. */
    fun isLimitReply(text: String): Boolean = text == LIMIT_REPLY
  }
}

/**
 * Whether [utterance] contains an emergency trigger recognised by
 * [KeywordEmergencyDetector].
 */
fun isHelpRequest(utterance: String): Boolean = KeywordEmergencyDetector.detect(utterance) != null
