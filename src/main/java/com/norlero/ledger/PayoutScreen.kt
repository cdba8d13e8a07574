/*
 * Payout calculator in Compose. It shows the user name and payout rate from AppState and takes an
 * amount as text. While that text parses as a whole number, it shows a highlighted row with the
 * amount and the amount multiplied by the rate. The raw text is the only remembered state, and the
 * parsed amount is recomputed on each recomposition, so the result row follows every keystroke.
 * onClose is wired to the top bar's back icon, which leaves closing the screen to the caller.
 */
package com.norlero.ledger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.norlero.BackNavigationIcon
import com.norlero.SummaryRow
import com.norlero.formatCurrency

/**
 * TopAppBar is experimental in Material 3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayoutScreen(appState: AppState, onClose: () -> Unit) {
    // remember keeps the typed text across recompositions, but the text is lost when this
    // composable leaves the composition.
    var amountText by remember { mutableStateOf("") }
    // toIntOrNull gives null for empty or blank text, for anything other than digits with an
    // optional leading sign, and for values beyond Int range; each of these hides the result row.
    // A leading minus does parse, so a negative amount is shown.
    val amount = amountText.trim().toIntOrNull()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Payout") },
                navigationIcon = { BackNavigationIcon(onBack = onClose) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF192A56),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The rate is shown after an x, for example x 80 for a rate of 80.
            SummaryRow(appState.userName, "x ${appState.compensation}")

            // The number keyboard is only a hint, so any text can still arrive here, and the parse
            // above filters it.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it },
                label = { Text("Amount") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )

            // Example: with a rate of 80, typing 1500 gives a row pairing 1,500 with 120,000, as
            // LedgerActivityTest expects. Clearing the field removes the row again.
            if (amount != null) {
                SummaryRow(
                    "ပေါက်သီး ( ${formatCurrency(amount)} ဘိုး )",
                    formatCurrency(amount * appState.compensation) + " ကျပ်",
                    color = Color(0xFFD32F2F),
                    isBold = true
                )
            }
        }
    }
}
