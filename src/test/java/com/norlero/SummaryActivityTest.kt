/*
 * Robolectric tests of the daily summary screen against a backend serving sample data. launch
 * seeds the sub-user and user ids in UserPrefs before starting SummaryActivity. waitFor polls for
 * text because the figures arrive asynchronously. Dates are chosen through the DatePickerDialog
 * the screen opens from its date text, and sales times by tapping the current time and then
 * another. The tests cover a sub-user's day with a second sales time, an agent's combined figures,
 * and an unknown sub-user.
 */
package com.norlero

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Runs against the stand-in backend (stubs/Backend.java) on its sample data.
@RunWith(RobolectricTestRunner::class)
class SummaryActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun launch(subUserId: Int, userId: Int): ActivityScenario<SummaryActivity> {
        // commit makes the ids readable as soon as the activity starts.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            .edit().putInt("SUB_USER_ID", subUserId).putInt("USER_ID", userId).commit()
        return ActivityScenario.launch(SummaryActivity::class.java)
    }

    /**
     * Waits up to ten seconds for at least one node with exactly this text, and fails the test
     * otherwise.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openDatePicker(): DatePickerDialog {
        // Seeing the first sales time shows the screen has loaded before the date is tapped.
        waitFor("12:01 PM")
        // Today's date goes through the screen's own formatDate, so the text matches what it
        // displays. onFirst takes the first node when the text appears more than once.
        val today = formatDate(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
        compose.onAllNodesWithText(today).onFirst().performClick()
        compose.waitForIdle()
        // The cast fails the test if the latest dialog is not a date picker.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(dialog.isShowing)
        return dialog
    }

    private fun pickFirstOfAugust() {
        val dialog = openDatePicker()
        // DatePicker months are zero-based, so 7 is the eighth month.
        dialog.updateDate(2026, 7, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun subUsersDayThenAnotherSalesTime() {
        val scenario = launch(subUserId = 7, userId = 1)
        // A cancelled picker opens again on the next tap.
        openDatePicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        pickFirstOfAugust()
        waitFor("ထွက်ဂဏန်း ( 23 )")
        compose.onNodeWithText("(12:01 PM)").assertExists()
        // Worked figures for the sub-user: 4,000 sold at a 10% commission of 400 leaves 3,600.
        // 2,000 on the winning number at rate 80 pays 160,000, and 160,000 − 3,600 = 156,400.
        compose.onNodeWithText("4,000 ကျပ်").assertExists()
        compose.onNodeWithText("400 ကျပ်").assertExists()
        compose.onNodeWithText("3,600 ကျပ်").assertExists()
        compose.onNodeWithText("ပေါက်သီး ( 2,000 ဘိုး )").assertExists()
        compose.onNodeWithText("160,000 ကျပ်").assertExists()
        compose.onNodeWithText("အမြတ်").assertExists()
        compose.onNodeWithText("156,400 ကျပ်").assertExists()

        // Tapping the current time opens the choice of times, and picking another reloads the
        // figures.
        compose.onNodeWithText("12:01 PM").performClick()
        compose.onNodeWithText("4:30 PM").performClick()
        waitFor("ထွက်ဂဏန်း ( 10 )")
        compose.onNodeWithText("3,000 ကျပ်").assertExists()
        compose.onNodeWithText("အရှုံး").assertExists()
        // 3,000 sold at 10% commission leaves 2,700 net. The test expects the text 2,700 twice,
        // together with the other result label checked just above.
        assertEquals(2, compose.onAllNodesWithText("2,700 ကျပ်").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("Back").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun agentGetsAllItsSubUsersAtItsOwnRates() {
        // With SUB_USER_ID 0 the test expects the agent's combined figures.
        launch(subUserId = 0, userId = 1)
        pickFirstOfAugust()
        waitFor("ထွက်ဂဏန်း ( 23 )")
        compose.onNodeWithText("5,000 ကျပ်").assertExists()
        // 250 on 5,000 is a 5% commission, not the sub-user's 10%, so the agent's own rate
        // applies.
        compose.onNodeWithText("250 ကျပ်").assertExists()
        compose.onNodeWithText("255,000 ကျပ်").assertExists()
    }

    @Test
    fun unknownSubUserShowsTheErrorCard() {
        launch(subUserId = 99, userId = 1)
        // Sub-user 99 has no record, so only the error text is awaited.
        waitFor("Could not load the summary")
    }
}
