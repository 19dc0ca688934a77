package com.peldetia.designsystem.components

/**
 * Marker annotation applied to the previews of shared Peldetia components, so they can be told
 * apart from feature-screen previews.
 */
annotation class PeldetiaComponentPreviews
