/*
 * Holds every argument of one PaywallRow call so the same call can be made again later with a
 * given Composer.
 */
package com.peldetia.feature.paywall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class PaywallScreenLambda18(
    private val `receiver`: RowScope,
    private val title: String,
    private val description: String,
    private val extra1: String,
    private val extra2: String,
    private val extra3: String,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * The $changed value passed in is ignored and the stored flags are used instead. changed is
     * ORed with 1 before updateChangedFlags, so its lowest bit is always set. changed1 goes
     * through updateChangedFlags as stored, and defaultMask passes through as stored.
     */
    public override fun invoke(`$composer`: Composer?, `$changed`: Int?) {
        PaywallRow(
            receiver,
            title,
            description,
            extra1,
            extra2,
            extra3,
            flag3,
            flag4,
            flag5,
            onClick,
            modifier,
            `$composer`,
            updateChangedFlags(changed or 1),
            updateChangedFlags(changed1),
            defaultMask,
        )
    }
}
