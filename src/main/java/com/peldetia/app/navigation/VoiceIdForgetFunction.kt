/*
 * Wraps VoiceIdController.forget as a no-argument callback through delegation.
 */
package com.peldetia.app.navigation

import com.peldetia.app.VoiceIdController

internal class VoiceIdForgetFunction(
    controller: VoiceIdController,
) : Function0<Unit> by controller::forget
