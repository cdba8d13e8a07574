package com.norlero.ledger

import android.content.Context

// The signed-in user's values, as LoginActivity stored them in the "UserPrefs" preferences.
class AppState {
    /**
     * If appContext is still null here, every value falls back to an empty name and a rate of 85.
     */
    private val prefs = appContext?.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)

    val userName: String = prefs?.getString("USER_NAME", "") ?: ""

    // The payout rate: the multiplier applied to the sum sold on the winning number.
    val compensation: Int = prefs?.getInt("USER_COMPENSATION", 85) ?: 85

    companion object {
        var appContext: Context? = null
    }
}
