/*
 * Holds every raw colour value as a property of one object, so themes and composables refer to
 * these names rather than hex literals. Most entries are independent literals. The delivery-status
 * entries at the end reuse earlier entries, so changing a base colour also recolours the matching
 * status.
 */
package com.peldetia.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Flat raw-colour palette for PeldetiaTheme, so that raw Color() literals do not appear in
 * UI composables.
 */
object PeldetiaColors {
    val blush        = Color(0xFFF7EBE8)
    val blushDeep    = Color(0xFFF0DAD6)
    val rose         = Color(0xFFC48B8B)
    val petal        = Color(0xFFD5A68D)
    val petalDeep    = Color(0xFFC38E76)
    val roseDeep     = Color(0xFF9C5F66)
    val onRoseDeep   = Color(0xFFFFFFFF)

    val canvas       = Color(0xFFFAF7F6)
    val surface      = Color(0xFFFFFFFF)
    val ink          = Color(0xFF2E2A2B)
    val inkSoft      = Color(0xFF756A6C)
    val cream        = Color(0xFFFBF6F1)
    val waveLight    = Color(0xFFF8EDE6)
    val waveDeep     = Color(0xFFF3E1D7)
    val cocoa        = Color(0xFF4A2E2F)
    val onCocoa      = Color(0xFFFFFFFF)
    /**
     * Meant as a shadow tint rather than a fill, as its trailing note says.
     */
    val cocoaInk     = Color(0xFF2E1F1D)   // shadow colour

    val taupe        = Color(0xFF6E5E59)
    val creamDeep    = Color(0xFFF7ECE6)
    val shell        = Color(0xFFFFFCFA)
    val shellEdge    = Color(0xFFF0E4DE)
    val berry        = Color(0xFF8E3B46)
    val berryDeep    = Color(0xFF6E2A35)
    val onBerry      = Color(0xFFFFFFFF)
    val doodle       = Color(0xFFB9777D)
    val bubblePeldetia  = Color(0xFFF7F1ED)
    val bubblePeldetiaEdge = Color(0xFFEDE3DD)
    val bubbleUser    = Color(0xFFF9E3E1)
    val online        = Color(0xFF3F9A66)
    val waveBar       = Color(0xFFD5A29E)
    val listeningDisc = Color(0xFFFCF8F4)
    val thoughtBubble = Color(0xFFC9AAA3)
    val thinkingDot    = Color(0xFF4F2226)
    val thinkingDotLight = Color(0xFFEBCBBF)
    val troubleDisc   = Color(0xFFB95667)
    val confirmDisc   = Color(0xFF8AAF9B)
    val sparkle       = Color(0xFFE9C0A2)
    val mushroom      = Color(0xFF76655D)   // muted note and perk text

    /**
     * Also supplies the text colour for pending bubbles through onStatusPending below.
     */
    val onSurface        = Color(0xFF1B1F24)
    val idleBackground   = Color(0xFFF5F6F8)
    val accentInk        = Color(0xFF2C4F78)
    val idlePrimary      = Color(0xFF3A6EA5)

    val onIdlePrimary    = Color(0xFFFFFFFF)
    /**
     * This pair is reused below as the failed-delivery colours, so changing it also changes how
     * failed bubbles look.
     */
    val colorEmergencyActive = Color(0xFFC62828)
    val onEmergencyActive    = Color(0xFFFFFFFF)
    val emergencyBackground  = Color(0xFFFFF5F5)

    /**
     * This pair is reused below as the confirmed-delivery colours.
     */
    val resolved           = Color(0xFF2E7D32)
    val onResolved         = Color(0xFFFFFFFF)
    val resolvedBackground = Color(0xFFF1F8F2)

    // bubble delivery states
    val colorStatusPending   = Color(0xFFF9A825)
    /**
     * Every status colour except pending is an alias of an earlier entry. Confirmed takes the
     * resolved pair and failed takes the emergency pair, so recolouring those bases changes the
     * bubble states too.
     */
    val onStatusPending      = onSurface
    val colorStatusConfirmed = resolved
    val onStatusConfirmed    = onResolved
    val colorStatusFailed    = colorEmergencyActive
    val onStatusFailed       = onEmergencyActive
}
