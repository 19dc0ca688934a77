package com.peldetia.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavHostController
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.peldetia.app.navigation.PeldetiaDestination
import com.peldetia.core.data.PeldetiaDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Runs MainActivity as a new install per test (new graph, database and backend), with the Compose
 * clock stepped by hand and the NavHost's controller at hand; flows from the app's start extend it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MainActivityTestBase {
    protected val rule = createAndroidComposeRule<MainActivity>()

    // Each test starts on a new graph, database and backend, as a new install would. The database
    // runs its queries in place, so a save resumes on the main thread as on a device, and no Room
    // thread races the test's clock.
    private val freshInstall = object : ExternalResource() {
        override fun before() {
            AppGraph::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            FirebaseApp.clearInstancesForTest()
            val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), PeldetiaDatabase::class.java)
                .allowMainThreadQueries().setQueryExecutor { it.run() }.setTransactionExecutor { it.run() }.build()
            PeldetiaDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, db)
            // Then the Application builds the graph and arms its episode, as Android starts an app.
            ApplicationProvider.getApplicationContext<PeldetiaApplication>().onCreate()
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(freshInstall).around(rule)

    protected val graph get() = AppGraph.get(rule.activity)

    // The NavHost's controller, found through the lifecycle observer it registers on the activity.
    protected fun nav(): NavHostController {
        val registry = rule.activity.lifecycle
        @Suppress("UNCHECKED_CAST")
        val observers = registry.javaClass.getDeclaredField("observerMap").apply { isAccessible = true }
            .get(registry) as Iterable<Map.Entry<Any, Any>>
        val observer = observers.first { it.key.javaClass.name.startsWith("androidx.navigation") }.key
        val impl = observer.javaClass.declaredFields.first().apply { isAccessible = true }.get(observer)
        return impl.javaClass.getDeclaredField("navController").apply { isAccessible = true }.get(impl) as NavHostController
    }

    // Null until the intro has finished and the graph is composed.
    protected fun route() = runCatching { nav().currentBackStackEntry?.destination?.route }.getOrNull()

    // The welcome mascot never stops moving, so the clock is stepped by hand.
    protected fun step(until: () -> Boolean) {
        rule.mainClock.autoAdvance = false
        repeat(150) {
            if (until()) return
            rule.mainClock.advanceTimeBy(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertTrue(until())
    }

    // Waits until the current entry has finished entering: a click during its transition can land
    // on the wrong node.
    protected fun settled() = step { nav().currentBackStackEntry?.lifecycle?.currentState == Lifecycle.State.RESUMED }

    protected fun on(destination: PeldetiaDestination) {
        step { route() == destination.route }
        settled()
    }

    protected fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    protected fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    // A semantics click, so nodes below the fold are reached without scrolling, which never
    // settles under the hand-stepped clock.
    protected fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    protected fun open(intent: Intent) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)

    protected fun signInVerified() = runBlocking {
        graph.authRepository.signUp("ana@example.com", "correct horse")
        graph.authRepository.sendEmailVerification()
        val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance())
        auth.applyActionCode(auth.outbox.last { it.kind == "VERIFY_EMAIL" }.code)
        graph.authRepository.refreshEmailVerified()
    }

    protected fun onHome() {
        signInVerified()
        // Someone on Home has been through the welcome, else the start shows it again.
        graph.settings.welcomeCompleted = true
        rule.activityRule.scenario.recreate()
        step { route() == PeldetiaDestination.Home.route }
    }
}
