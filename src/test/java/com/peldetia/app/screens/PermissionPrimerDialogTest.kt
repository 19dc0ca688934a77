/*
 * A Robolectric Compose test that the permission primer dialog shows its title and three reasons,
 * and that Continue and Not now each call only their own callback, once.
 */
package com.peldetia.app.screens

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.peldetia.app.MainActivity
import com.peldetia.designsystem.PeldetiaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionPrimerDialogTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun continueAsksAndNotNowDoesNot() {
        // Both counters are asserted after each tap, so a Not now that also called onContinue
        // would fail.
        var asked = 0
        var dismissed = 0
        rule.activity.setContent {
            PeldetiaTheme { PermissionPrimerDialog(onContinue = { asked++ }, onNotNow = { dismissed++ }) }
        }
        // The dialog is taller than Robolectric's small screen, so its actions are invoked directly.
        rule.onNodeWithText("Three things I'll ask for").assertExists()
        // The reasons are the permissions Continue asks for: texts, notifications, microphone.
        listOf("Texts", "Notifications", "Microphone").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Continue").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(1, asked)
        rule.onNodeWithText("Not now").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(1, asked)
        assertEquals(1, dismissed)
    }
}
