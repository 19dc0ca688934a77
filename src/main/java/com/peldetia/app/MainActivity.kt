package com.peldetia.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.peldetia.app.screens.WelcomeScreen
import com.peldetia.designsystem.PeldetiaTheme

// Logcat tag for the reasons a Google sign-in fails.
// Read it with `adb logcat -s PeldetiaGoogleSignIn`.
internal const val GOOGLE_SIGN_IN_TAG = "PeldetiaGoogleSignIn"

/** The app's one activity: it builds the root content and hands the shared graph down. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PeldetiaTheme {
                var showIntro by rememberSaveable { mutableStateOf(true) }
                WelcomeScreen(onGetStarted = {})
                // Shown over the first screen until finished.
                if (showIntro) PeldetiaIntro({ showIntro = false })
            }
        }
    }
}
