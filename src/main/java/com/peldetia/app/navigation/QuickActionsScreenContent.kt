/*
 * Builds the navigation-graph content for the quick actions screen. It loads the signed-in user's
 * emergency contacts and wires the screen's callbacks to navigation routes and to actions the
 * caller supplies. The contact list starts as null and is filled by a coroutine keyed on the user
 * id; the screen shows no contacts until then. The share-location and find-nearby suspend
 * callbacks pass straight through, and the single SOS action serves both onCallSos and
 * onMedicalInfo.
 */
package com.peldetia.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.peldetia.core.backend.auth.AuthRepository
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfileRepository
import com.peldetia.designsystem.components.PeldetiaTab
import com.peldetia.feature.safetycircle.NearbyPlace
import com.peldetia.feature.safetycircle.QuickActionsScreen

/**
 * The returned lambda runs on every composition of this destination and reads the user id each
 * time, so a changed id restarts the contact load.
 */
internal fun quickActionsScreenContent(
    authRepository: AuthRepository,
    profileRepository: EmergencyProfileRepository,
    navController: NavHostController,
    openSos: () -> Unit,
    onShareLocation: suspend () -> Boolean,
    onFindNearby: suspend (NearbyPlace) -> Boolean,
    destination: PeldetiaDestination,
    circleSubpageTabs: (PeldetiaTab) -> Unit,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
            val userId = authRepository.currentUserId()
            val contacts by produceState<List<EmergencyContact>?>(
                initialValue = null,
                userId,
            ) {
                // A missing user id, a getProfile call that throws, and a profile without contacts
                // all yield an empty list rather than null, so a signed-out user sees no contacts
                // instead of staying in the loading state.
                value = userId?.let { uid ->
                    runCatching { profileRepository.getProfile(uid) }.getOrNull()?.contacts
                } ?: emptyList()
            }
            QuickActionsScreen(
                onBack = { navController.popBackStack() },
                onCallSos = openSos,
                contacts = contacts.orEmpty(),
                onShareLocation = onShareLocation,
                onFindNearby = onFindNearby,
                onOpenSettings = {
                    navController.navigate(PeldetiaDestination.SettingsVoice.route) {
                        // With launchSingleTop, repeated taps don't stack a second voice settings
                        // entry when that entry is already on top.
                        launchSingleTop = true
                    }
                },
                onOpenCircle = {
                    navController.navigate(PeldetiaDestination.CircleMembers.route)
                },
                onAddContact = {
                    navController.navigate(PeldetiaDestination.FamilyFriends.route) {
                        // The family and friends route is single-top like voice settings, while
                        // the circle members route pushes a new entry on every tap.
                        launchSingleTop = true
                    }
                },
                startAtFeatures = destination == PeldetiaDestination.SafetyFeatures,
                onTabSelected = circleSubpageTabs,
                onMedicalInfo = openSos,
            )
        }
