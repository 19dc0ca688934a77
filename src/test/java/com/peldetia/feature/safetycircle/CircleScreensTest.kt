package com.peldetia.feature.safetycircle

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import com.peldetia.app.MainActivity
import com.peldetia.core.data.PeldetiaDatabase
import com.peldetia.core.data.profile.EmergencyContact
import com.peldetia.core.data.profile.EmergencyProfile
import com.peldetia.core.data.profile.RoomEmergencyProfileRepository
import com.peldetia.designsystem.PeldetiaTheme
import com.peldetia.feature.onboarding.ContactEditScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CircleScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val profiles by lazy {
        RoomEmergencyProfileRepository(
            Room.inMemoryDatabaseBuilder(rule.activity, PeldetiaDatabase::class.java).build().userDao(),
        )
    }

    @Before fun steppedClock() {
        // The room hero's mascot breathes forever, so the clock is stepped by hand.
        rule.mainClock.autoAdvance = false
    }

    /** Steps the clock until [done] holds, giving the repositories' threads time in between. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(10)
        }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun show(content: @Composable () -> Unit) {
        rule.activity.setContent { PeldetiaTheme { content() } }
        rule.mainClock.advanceTimeBy(500)
    }

    @Test fun aTypedContactIsRefusedWhileItsNumberIsWrongThenAdded() {
        var done = false
        show { AddContactScreen(profiles, "u1", onDone = { done = true }, onBack = {}) }
        rule.onNodeWithContentDescription("Phone number").performScrollTo().performTextInput("12345")
        rule.onNodeWithText("Add to circle").performClick()
        until { shown("That number doesn't look right.") }
        assertNull(runBlocking { profiles.getProfile("u1") })

        rule.onNodeWithContentDescription("Phone number").performTextReplacement("0917 123 4567")
        rule.onNodeWithContentDescription("Name (optional)").performTextInput("Nanay")
        rule.onNodeWithText("Add to circle").performClick()
        until { done }
        assertEquals(
            listOf(EmergencyContact("Nanay", phoneNumber = "+63 9171234567")),
            runBlocking { profiles.getProfile("u1")!!.contacts },
        )
    }

    @Test fun aContactIsEditedThenAnotherRemoved() {
        val people = listOf(EmergencyContact("Joy", phoneNumber = "+63 9171234567"), EmergencyContact("Ben", phoneNumber = "+63 9181234567"))
        runBlocking { profiles.saveProfile("u1", EmergencyProfile(contacts = people)) }
        var done = false
        show { ContactEditScreen(profiles, "u1", 0, onDone = { done = true }, onBack = {}) }
        until { shown("Joy") }
        rule.onNodeWithText("Ate").performScrollTo().performClick()
        rule.onNodeWithText("Save contact").performScrollTo().performClick()
        until { done }
        assertEquals("Ate", runBlocking { profiles.getProfile("u1")!!.contacts[0].relationship })

        show { FamilyFriendsScreen(profiles, "u1", onBack = {}, onAddSomeone = {}, onEditContact = {}) }
        rule.onNodeWithContentDescription("Options for Ben").performScrollTo().performClick()
        until { shown("Remove") }
        rule.onNodeWithText("Remove").performClick()
        until { shown("Remove Ben?") }
        rule.onNodeWithText("Remove").performClick()
        until { runBlocking { profiles.getProfile("u1")!!.contacts.size } == 1 }
        assertEquals("Joy", runBlocking { profiles.getProfile("u1")!!.contacts.single().name })
    }
}
