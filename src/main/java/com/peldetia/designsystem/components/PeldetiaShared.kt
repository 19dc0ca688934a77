/*
 * Central string keys, so the source and destination surfaces name the same shared element.
 */
package com.peldetia.designsystem.components

/**
 * Shared-element keys used across surfaces.
 */
public object PeldetiaShared {
    /**
     * Keys match only when both sides use the same constant.
     */
    public const val PORTRAIT: String = "peldetia-portrait"
    public const val TAB_MARKER: String = "tab-marker"
    public const val TAB_BAR: String = "tab-bar"
    public const val RECENT_CHAT: String = "recent-chat"
    public const val FAMILY_TILE: String = "family-tile"
}
