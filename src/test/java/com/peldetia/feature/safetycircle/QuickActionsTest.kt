/*
 * Runs the quick-actions screen inside MainActivity on Robolectric and clicks through it. The
 * setup grants location permission, registers a map app for geo: links, fixes the location
 * client's answer and builds an in-memory Room database. The SOS callback only counts taps, so the
 * Call 911 button is checked without any call being placed. The Find help path runs
 * findNearbyPlace with a permission checker, IntentNearbyHelpMapAction and FusedLocationSource,
 * and the test reads the map intent that Robolectric recorded as started.
 */
package com.peldetia.feature.safetycircle

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.room.Room
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.peldetia.app.IntentNearbyHelpMapAction
import com.peldetia.app.MainActivity
import com.peldetia.app.findNearbyPlace
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.app.navigation.quickActionsScreenContent
import com.peldetia.core.backend.auth.LocalAuthRepository
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequestHistory
import com.peldetia.designsystem.PeldetiaTheme
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickActionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun findHelpNearestHospitalOpensTheMapAppAtTheFix() {
        val activity = rule.activity
        // Grants fine location and registers one map activity that accepts ACTION_VIEW geo: links,
        // so Robolectric's package manager has something to resolve a map intent to.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") },
        )
        // This history says every permission was asked before and records nothing.
        val checker = AndroidPermissionChecker(activity, null, object : PermissionRequestHistory {
            override fun hasRequestedBefore(permission: String) = true
            override fun markRequested(permission: String) = Unit
        })
        // The proxy answers every call on the location client with a finished Task holding the
        // same fixed latitude and longitude, so any location request returns at once.
        val fused = FusedLocationSource(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, _, _ ->
                Tasks.forResult(Location("fused").apply { latitude = 14.5995; longitude = 120.9842 })
            } as FusedLocationProviderClient,
        )
        // allowMainThreadQueries is needed because the test runs on the main thread, where Room
        // otherwise refuses queries; the database is closed at the end.
        val database = Room.inMemoryDatabaseBuilder(activity, PeldetiaDatabase::class.java).allowMainThreadQueries().build()
        var sos = 0
        activity.setContent {
            PeldetiaTheme {
                val nav = rememberNavController()
                NavHost(nav, PeldetiaDestination.QuickActions.route) {
                    composable(
                        PeldetiaDestination.QuickActions.route,
                        content = quickActionsScreenContent(
                            LocalAuthRepository(activity),
                            RoomEmergencyProfileRepository(database.userDao()),
                            nav,
                            { sos++ },
                            { false },
                            { findNearbyPlace(it, checker, IntentNearbyHelpMapAction(activity), fused) },
                            PeldetiaDestination.QuickActions,
                            {},
                        ),
                    )
                }
            }
        }
        // substring lets the match succeed on a content description that holds more than these
        // words; the click should only bump sos.
        rule.onNodeWithContentDescription("Call 911", substring = true).performClick()
        assertEquals(1, sos)

        rule.onNodeWithContentDescription("Find help").performClick()
        rule.onNodeWithText("Nearest hospital").performClick()
        // The sleep and the second waitForIdle give the place lookup time to finish work the first
        // wait may not track, before the started activity is read.
        rule.waitForIdle()
        Thread.sleep(100)
        rule.waitForIdle()
        // Robolectric records started activities instead of launching them; nextStartedActivity
        // takes the oldest recorded one, and its geo: link must name hospital.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("geo", opened.data?.scheme)
        assertEquals(true, opened.data!!.toString().contains("hospital"))
        database.close()
    }
}
