/*
 * Adapts the settings' profile photo setter to a plain function, passing null through.
 */
package com.peldetia.app.navigation

import com.peldetia.app.screens.settings.PeldetiaSettings

internal class ProfilePhotoUriSetter(private val settings: PeldetiaSettings) : (String?) -> Unit {
    override fun invoke(uri: String?) = settings.setProfilePhotoUri(uri)
}
