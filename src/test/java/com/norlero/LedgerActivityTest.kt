/*
 * Robolectric test of the payout screen. It seeds the user preferences and launches
 * LedgerActivity. It then checks the shown name, the payout for a typed amount, that the row
 * disappears when the field is cleared, and that the back icon finishes the activity.
 */
package com.norlero

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norlero.ledger.AppState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LedgerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun payoutIsTheAmountTimesTheUsersRate() {
        // commit writes synchronously, so the values are in place before the activity starts and
        // reads them.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .edit().putString("USER_NAME", "mya").putInt("USER_COMPENSATION", 80).commit()
        AppState.appContext = null // each test has its own application
        // AppState falls back to a rate of 85 when it has no context, which would show 127,500
        // instead of 120,000. The expected figure therefore needs the seeded 80 to reach AppState.
        val scenario = ActivityScenario.launch(LedgerActivity::class.java)

        compose.onNodeWithText("mya").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("1500")
        // 1500 × 80 = 120,000, shown with thousands grouped.
        compose.onNodeWithText("120,000 ကျပ်").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // A substring match on the suffix would find any payout row. Empty text parses to null, so
        // none may remain.
        compose.onNodeWithText("ကျပ်", substring = true).assertDoesNotExist()

        // The screen's back icon carries the content description Back.
        compose.onNodeWithContentDescription("Back").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
