package com.peldetia.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Full Peldetia color palette, one value per named color role.
 */
data class PeldetiaPalette(
    val blush: Color,
    val blushDeep: Color,
    val rose: Color,
    val petal: Color,
    val petalDeep: Color,
    val roseDeep: Color,
    val onRoseDeep: Color,
    val canvas: Color,
    val surface: Color,
    val ink: Color,
    val inkSoft: Color,
    val cream: Color,
    val waveLight: Color,
    val waveDeep: Color,
    val cocoa: Color,
    val onCocoa: Color,
    val cocoaInk: Color,
    val taupe: Color,
    val creamDeep: Color,
    val shell: Color,
    val shellEdge: Color,
    val berry: Color,
    val onBerry: Color,
    val doodle: Color,
    // Conversation bubbles.
    val bubblePeldetia: Color,
    val bubblePeldetiaEdge: Color,
    val bubbleUser: Color,
    val online: Color,
    val waveBar: Color,
    val listeningDisc: Color,
    val thoughtBubble: Color,
    val thinkingDot: Color,
    val thinkingDotLight: Color,
    val troubleDisc: Color,
    val confirmDisc: Color,
    val sparkle: Color,
    val onSurface: Color,
    val idleBackground: Color,
    val accentInk: Color,
    val idlePrimary: Color,
    val onIdlePrimary: Color,
    // Emergency state.
    val colorEmergencyActive: Color,
    val onEmergencyActive: Color,
    val emergencyBackground: Color,
    // Resolved state.
    val resolved: Color,
    val onResolved: Color,
    val resolvedBackground: Color,
    // Status colors, each paired with its content color.
    val colorStatusPending: Color,
    val onStatusPending: Color,
    val colorStatusConfirmed: Color,
    val onStatusConfirmed: Color,
    val colorStatusFailed: Color,
    val onStatusFailed: Color,
)
