/*
 * Turns PeldetiaSettings.setWakePhraseEnabled into a Boolean callback by delegating to that bound
 * reference.
 */
package com.peldetia.app.navigation

import com.peldetia.app.screens.settings.PeldetiaSettings

internal class WakePhraseSetter(
    settings: PeldetiaSettings,
) : Function1<Boolean, Unit> by settings::setWakePhraseEnabled
