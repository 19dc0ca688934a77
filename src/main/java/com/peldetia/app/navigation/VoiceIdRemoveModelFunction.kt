/*
 * Wraps VoiceIdController.removeModel as a no-argument callback through delegation.
 */
package com.peldetia.app.navigation

import com.peldetia.app.VoiceIdController

internal class VoiceIdRemoveModelFunction(
    controller: VoiceIdController,
) : Function0<Unit> by controller::removeModel
