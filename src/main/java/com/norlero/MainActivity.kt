/*
 * Home screen shown after sign-in. It reads the user name from the launching intent. In a Compose
 * column it draws that name in bold above two full-width buttons: one starts SummaryActivity, the
 * other starts LedgerActivity. Neither button finishes this activity, so going back from either
 * screen returns here.
 */
package com.norlero

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only this extra is read, and any other extras the caller adds are ignored. A missing
        // extra becomes an empty string, so the heading is blank rather than null.
        val userName = intent.getStringExtra("USER_NAME") ?: ""
        setContent {
            MaterialTheme {
                Surface {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(userName, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // Inside the Column content lambda, a plain this is the ColumnScope
                        // receiver. The activity is therefore named explicitly to give the
                        // explicit Intent its Context.
                        Button(
                            onClick = { startActivity(Intent(this@MainActivity, SummaryActivity::class.java)) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Daily Summary") }
                        Button(
                            onClick = { startActivity(Intent(this@MainActivity, LedgerActivity::class.java)) },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Payout") }
                    }
                }
            }
        }
    }
}
