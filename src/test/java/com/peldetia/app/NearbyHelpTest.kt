/*
 * Exercises two location helpers under Robolectric. findNearbyPlace turns a location fix into a
 * geo: view intent and starts a map activity. shareCurrentLocation wraps a maps link in a share
 * chooser, and returns false when there is no fix. Both read the fix from a FusedLocationSource
 * built around a reflective proxy of FusedLocationProviderClient, so each test chooses the
 * coordinates it then expects inside the launched intent. Each test grants a location permission
 * on the shadow application before it calls a helper.
 */
package com.peldetia.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Tasks
import com.peldetia.core.location.FusedLocationSource
import com.peldetia.core.permissions.AndroidPermissionChecker
import com.peldetia.core.permissions.PermissionRequestHistory
import com.peldetia.feature.safetycircle.NearbyPlace
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearbyHelpTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The request history answers true for every permission and ignores marks, so the checker's
     * answer rests only on what the shadow application has granted.
     */
    private val checker = AndroidPermissionChecker(app, null, object : PermissionRequestHistory {
        override fun hasRequestedBefore(permission: String) = true
        override fun markRequested(permission: String) = Unit
    })

    /** The Play services fused provider, answering every request with [fix]. */
    private fun fused(fix: Location?): FusedLocationSource = FusedLocationSource(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
            when (method.name) {
                "getCurrentLocation", "getLastLocation" -> Tasks.forResult(fix)
                else -> throw UnsupportedOperationException(method.name)
            }
        } as FusedLocationProviderClient,
    )

    /**
     * Only latitude and longitude are set on the Location; the provider name "fused" is just its
     * label.
     */
    private fun fix(latitude: Double, longitude: Double) =
        Location("fused").apply { this.latitude = latitude; this.longitude = longitude }

    @Test fun findingTheNearestHospitalOpensTheMapAppAtTheFix() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = ComponentName("org.example.maps", "org.example.maps.MapActivity")
        // Registering an activity whose filter takes VIEW with the DEFAULT category and the geo
        // scheme gives a geo: view intent an activity to resolve to in the shadow package manager.
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") },
        )

        val shown = findNearbyPlace(NearbyPlace.HOSPITAL, checker, IntentNearbyHelpMapAction(app), fused(fix(14.5995, 120.9842)))

        assertTrue(shown)
        // The expected URI puts the fix's latitude and longitude, joined by a comma, after geo:,
        // then q=hospital for NearbyPlace.HOSPITAL.
        assertEquals("geo:14.5995,120.9842?q=hospital", shadowOf(app).nextStartedActivity.data.toString())
    }

    @Test fun sharingTheLocationOpensTheShareSheetWithAMapsLinkOrFailsWithoutAFix() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The share helper starts the chooser from an activity, so a MainActivity is built and
        // only created.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()

        assertTrue(shareCurrentLocation(activity, checker, fused(fix(14.5995, 120.9842))))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent as its EXTRA_INTENT. Its text is a fixed
        // phrase, then a maps link holding the same two coordinates.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Here's my current location: https://maps.google.com/?q=14.5995,120.9842", share.getStringExtra(Intent.EXTRA_TEXT))

        // nextStartedActivity takes each intent off the queue, and the chooser was already taken
        // above. A null result here therefore means the null fix started nothing new.
        assertFalse(shareCurrentLocation(activity, checker, fused(null)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
