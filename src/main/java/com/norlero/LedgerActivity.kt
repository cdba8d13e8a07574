/*
 * Launches the payout screen inside a Material theme, giving it an AppState and a finish callback;
 * rememberAppState first records the application context in AppState's shared field.
 */
package com.norlero

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.norlero.ledger.AppState
import com.norlero.ledger.PayoutScreen

class LedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    val appState = rememberAppState()
                    // The lambda lets PayoutScreen close this activity.
                    PayoutScreen(appState) { finish() }
                }
            }
        }
    }
}

@Composable
fun rememberAppState(): AppState {
    val ctx = LocalContext.current
    // The application context is stored once, on first composition.
    if (AppState.appContext == null) {
        // The application context outlives this activity, so keeping it in a shared field does not
        // hold on to the activity.
        AppState.appContext = ctx.applicationContext
    }
    return AppState()
}
