/*
 * Callable action that hands push token registration to the supplied registrar.
 */
package com.peldetia.app

import com.peldetia.core.notifications.PushTokenRegistrar

class RegisterPushTokenAction(private val registrar: PushTokenRegistrar) {
    suspend operator fun invoke() {
        registrar.register()
    }
}
