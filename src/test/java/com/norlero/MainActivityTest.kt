/*
 * Robolectric test of the home screen. It launches MainActivity with the extras a sign-in sends,
 * then checks that the user name is shown and that each button starts the matching activity.
 */
package com.norlero

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheUserAndOpensBothScreens() {
        // Started as LoginActivity starts it.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("USER_ID", 1).putExtra("USER_NAME", "mya").putExtra("SUB_USER_ID", 7)
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        compose.onNodeWithText("mya").assertExists()

        compose.onNodeWithText("Daily Summary").performClick()
        scenario.onActivity {
            assertEquals(SummaryActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
        }
        // nextStartedActivity removed the first intent when it returned it, so the next call
        // returns the one started by this click.
        compose.onNodeWithText("Payout").performClick()
        scenario.onActivity {
            assertEquals(LedgerActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
        }
    }
}
