/*
 * Holds the app's text styles as fixed TextStyle values grouped by screen, from general scale
 * steps to per-surface styles. Callers pass them straight to text composables, and stock Material
 * text keeps Material's own defaults. Almost all use PeldetiaFonts.sans and set an explicit line
 * height next to each size.
 */
package com.peldetia.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography — the scale as data. It is not bridged into an M3 `Typography`.
 */
object PeldetiaTypography {
    // Screen-level
    val display = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 57.sp, fontWeight = FontWeight.Bold, lineHeight = 64.sp)
    /**
     * Leading is given per style; for example, body's 16sp on 24sp is a 1.5 ratio, and headline's
     * 28sp on 36sp is about 1.29.
     */
    val headline = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 36.sp)
    val body = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp)
    /**
     * label and chipLabel share 14sp Medium, but chipLabel's line height is 18sp instead of 20sp,
     * so chip text takes less height.
     */
    val label = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)

    // Brand moments — intro heading and wordmark (default font family).
    val introHeading = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Light, letterSpacing = (-0.2).sp, lineHeight = 44.sp)
    /**
     * 12sp of letter spacing on 30sp text is 0.4em, spreading the wordmark wide, while
     * introHeading tightens slightly at -0.2sp.
     */
    val wordmark = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Light, letterSpacing = 12.sp, lineHeight = 36.sp)

    // Welcome hero — wordmark and tagline.
    val welcomeWordmark = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 80.sp, fontWeight = FontWeight.SemiBold, lineHeight = 80.sp)
    /**
     * The hero wordmark above sets line height equal to its 80sp size, a ratio of 1.0; this
     * tagline uses 27sp on 22sp.
     */
    val welcomeTagline = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 22.sp, fontWeight = FontWeight.Normal, lineHeight = 27.sp)
    // Home screen — brand, greeting and name hero, and the intro body.
    val homeBrand = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 22.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp)
    val homeGreeting = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 25.sp, fontWeight = FontWeight.Medium, lineHeight = 32.sp)
    /**
     * The name steps up from the greeting, 31sp against 25sp, at the same Medium weight.
     */
    val homeName = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 31.sp, fontWeight = FontWeight.Medium, lineHeight = 38.sp)
    val homeIntro = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 25.sp)
    // The composer's ask-field text.
    val askField = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp)
    // Starter chips — small, not bold.
    val chipLabel = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    // Tab label.
    val tabLabel = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
    // Chat screen — conversation title and status line.
    val chatTitle = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    /**
     * At 13sp, chatStatus sits between messageTime's 12sp and label's 14sp.
     */
    val chatStatus = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp)
    // Chat bubble text.
    val bubble = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp)
    // Bubble timestamp — quiet, small.
    val messageTime = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)
    // Full-screen voice surface: title and subtitle.
    val voiceTitle = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 27.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp)
    /**
     * Same values as askField (16sp Normal on 22sp), but a separate instance, so either can change
     * alone.
     */
    val voiceSubtitle = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp)
    // Settings: screen title + a standard settings row label.
    val settingsTitle = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 32.sp)
    /**
     * 17sp Medium on 22sp, one step above body's 16sp.
     */
    val settingsRow = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 17.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
    // Sent-chip text.
    val pillLabel = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 19.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
    // Meet Peldetia: the line she says, the small perk text under it, and her handwritten note.
    val onboardingTitle = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 24.sp, fontWeight = FontWeight.Medium, lineHeight = 30.sp)
    val meta = TextStyle(fontFamily = PeldetiaFonts.sans, fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)
    val mascotNote = TextStyle(fontFamily = FontFamily.Cursive, fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp)
}
