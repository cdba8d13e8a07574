/*
 * Shows a daily summary: it fetches the selectable sales times, picks a default from the stored
 * session id, then fetches totals for the chosen date and sales time and renders them in cards.
 * SummaryScreen holds all UI state, and two LaunchedEffects drive loading. The first fills
 * salesTimes and timeFilter. The second reacts to selectedDate and timeFilter by calling
 * loadSummaryData, which wraps fetchSummaryData. The filter row and date picker only report
 * changes back through callbacks, so every change passes through SummaryScreen's state and
 * restarts the second effect; network failures become an empty list or null rather than
 * exceptions.
 */
package com.norlero

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Hosts the summary screen inside a Material theme; the back arrow in the top bar calls finish()
 * on this activity.
 */
class SummaryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SummaryScreen(onBack = { finish() })
            }
        }
    }
}

/**
 * One selectable sales time; id is kept as a string and matched by string equality against
 * timeFilter and the stored session id.
 */
data class SalesTime(val id: String, val name: String)

/**
 * Totals for one date and sales time, built by fetchSummaryData; every numeric field is 0 and
 * winningNumber is empty when the response lacks that key.
 */
data class SummaryData(
    val totalSales: Int,
    val commission: Int,
    val netAfterCommission: Int,
    val winningPayout: Int,
    val winningAmount: Int,
    val winningRatio: Int,
    val netProfitLoss: Int,
    val breakTotal: Int,
    val breakCommission: Int,
    val breakNet: Int,
    val breakPayout: Int,
    val breakProfitLoss: Int,
    val finalNet: Int,
    val winningNumber: String,
    val voucherCount: Int
)

/**
 * Owns every piece of screen state and passes values and setters down to stateless children; the
 * opt-in covers the experimental Material3 APIs used here, such as TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SummaryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    
    // State variables
    val currentDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    /**
     * Only the first composition's date seeds selectedDate; currentDate is recomputed on each
     * recomposition, but remember ignores it after that.
     */
    var selectedDate by remember { mutableStateOf(currentDate) }
    var showDatePicker by remember { mutableStateOf(false) }
    var salesTimes by remember { mutableStateOf<List<SalesTime>>(emptyList()) }
    /**
     * Stays blank until sales times load, and a blank value keeps the summary effect from
     * fetching.
     */
    var timeFilter by remember { mutableStateOf("") }
    var timeDropdownExpanded by remember { mutableStateOf(false) }
    var summaryData by remember { mutableStateOf<SummaryData?>(null) }
    var loading by remember { mutableStateOf(false) }
    /**
     * In the layout below, loading outranks error, and a non-empty error outranks summaryData.
     */
    var error by remember { mutableStateOf("") }
    
    // Load sales times on composition
    LaunchedEffect(Unit) {
        // The Unit-keyed effect runs once when the screen enters composition; the blocking network
        // call runs on IO. If the list comes back empty, timeFilter stays blank and the screen
        // stays on the No data card.
        salesTimes = withContext(Dispatchers.IO) {
            loadSalesTimes(context)
        }
        
        // Set default time by matching session_id
        if (salesTimes.isNotEmpty()) {
            // When no session id is stored, getInt returns 0, so the lookup compares against "0";
            // if no sales time has that id, the first item is used.
            val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            val currentSessionId = prefs.getInt("SELECTED_SESSION_ID", 0).toString()
            
            // Find sales_time matching session_id, otherwise use first item
            timeFilter = if (salesTimes.any { it.id == currentSessionId }) {
                currentSessionId
            } else {
                salesTimes.first().id
            }
        }
    }
    
    // Load summary data when date or time changes
    LaunchedEffect(selectedDate, timeFilter) {
        // Keyed on both values, so changing either one cancels any running load and starts a new
        // one; a blank timeFilter skips loading entirely.
        if (timeFilter.isNotBlank()) {
            loading = true
            // Clearing error first lets the spinner, and then the new result, replace an earlier
            // failure message.
            error = ""
            summaryData = withContext(Dispatchers.IO) {
                // loadSummaryData reports failure through this lambda and also returns null, so a
                // failed load both sets error and clears the previous summaryData.
                loadSummaryData(context, selectedDate, timeFilter, { error = it })
            }
            loading = false
        }
    }
    
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SummaryTitleText() },
                navigationIcon = { BackNavigationIcon(onBack = onBack) },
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
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Filter Card
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                // FilterCard keeps no state of its own; each selection comes back through these
                // setters, and a new date or timeFilter restarts the summary effect.
                FilterCard(
                    showDatePicker = { showDatePicker = it },
                    timeDropdownExpanded = timeDropdownExpanded,
                    onTimeDropdownExpandedChange = { timeDropdownExpanded = it },
                    selectedDate = selectedDate,
                    salesTimes = salesTimes,
                    timeFilter = timeFilter,
                    onTimeFilterChange = { timeFilter = it }
                )
            }
            
            // Summary Data Card
            if (loading) {
                // Fixed-height box, so the spinner takes a similar amount of space while a load is
                // running.
                Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            } else if (error.isNotEmpty()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                ) {
                    ErrorMessageText(message = error)
                }
            } else if (summaryData != null) {
                // The !! is needed because Kotlin cannot smart-cast a delegated var; the null
                // check in this branch's condition guarantees a value.
                SummaryDataCard(summaryData!!, selectedDate, timeFilter, salesTimes)
            } else {
                // Reached when nothing is loading, there is no error and there is no data,
                // including the state where timeFilter is still blank.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
                ) {
                    NoDataMessage()
                }
            }
        }
    }
    
    // Date Picker Dialog
    if (showDatePicker) {
        // The picker composable stays in composition only while showDatePicker is true; clearing
        // the flag disposes it, which dismisses the dialog.
        ShowDatePicker(
            initialDate = selectedDate,
            onDateSelected = { selected ->
                selectedDate = selected
                showDatePicker = false
            },
            onCancel = { showDatePicker = false }
        )
    }
}

@Composable
fun SummaryTitleText() {
    Text("Daily Summary", fontWeight = FontWeight.Bold)
}

@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}

@Composable
fun ErrorMessageText(message: String) {
    Text(message, modifier = Modifier.padding(16.dp), color = Color(0xFFD32F2F))
}

@Composable
fun NoDataMessage() {
    Text("No data", modifier = Modifier.padding(16.dp), color = Color(0xFF636E72))
}

/**
 * Stateless filter row: the date button asks for the picker through showDatePicker(true), the time
 * button expands the dropdown, and choosing an item reports its id and then closes the menu.
 */
@Composable
fun FilterCard(
    showDatePicker: (Boolean) -> Unit,
    timeDropdownExpanded: Boolean,
    onTimeDropdownExpandedChange: (Boolean) -> Unit,
    selectedDate: String,
    salesTimes: List<SalesTime>,
    timeFilter: String,
    onTimeFilterChange: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = { showDatePicker(true) }) {
            Text(formatDate(selectedDate))
        }
        Box {
            TextButton(onClick = { onTimeDropdownExpandedChange(true) }) {
                // Shows the name of the sales time whose id equals timeFilter, or a dash when none
                // matches, such as before the list has loaded.
                Text(salesTimes.find { it.id == timeFilter }?.name ?: "-")
            }
            DropdownMenu(
                expanded = timeDropdownExpanded,
                onDismissRequest = { onTimeDropdownExpandedChange(false) }
            ) {
                // Items appear in the same order as salesTimes, which is the order of the server's
                // array.
                salesTimes.forEach { salesTime ->
                    DropdownMenuItem(
                        text = { Text(salesTime.name) },
                        onClick = {
                            onTimeFilterChange(salesTime.id)
                            onTimeDropdownExpandedChange(false)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Renders one SummaryData for the given date and sales time. The payout and the final comparison
 * row are derived here from winningAmount, winningRatio and netAfterCommission.
 */
@Composable
fun SummaryDataCard(
    data: SummaryData,
    selectedDate: String,
    timeFilter: String,
    salesTimes: List<SalesTime>
) {
    // Format date display
    val dateDisplay = formatDate(selectedDate)
    
    // Lookup session name
    val sessionName = salesTimes.find { it.id == timeFilter }?.name ?: ""
    
    // Payout is the winning amount times the ratio; for example, 100 with ratio 80 gives 8000.
    val winPayout = data.winningAmount * data.winningRatio
    val netAfterCommission = data.netAfterCommission
    
    // Profit when the winning payout exceeds the net after commission
    val isProfit = winPayout > netAfterCommission
    val valueColor = if (isProfit) Color(0xFF2E7D32) else Color(0xFFD32F2F)
    val profitLossLabel = if (isProfit) "အမြတ်" else "အရှုံး"
    // Shown as a positive magnitude, with the label and color carrying the direction. With
    // winPayout 8000 and netAfterCommission 10000, isProfit is false, so the second label and
    // color are used and the amount is 2000.
    val profitLossAmount = Math.abs(winPayout - netAfterCommission)
    
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Date and session
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = dateDisplay,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF2F3542)
                )
                // The session line is left out when timeFilter matches no sales time, because the
                // lookup above then yields an empty name.
                if (sessionName.isNotBlank()) {
                    Text(
                        text = "($sessionName)",
                        fontSize = 13.sp,
                        color = Color(0xFF636E72)
                    )
                }
                
                // The winning-number line appears only when the server sent a non-blank
                // winning_number.
                if (data.winningNumber.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "ထွက်ဂဏန်း ( ${data.winningNumber} )",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFD32F2F)
                    )
                }
            }
            
            // Divider
            Divider(thickness = 1.dp, color = Color(0xFFB2BEC3))
            
            // Each amount goes through formatCurrency for digit grouping before the unit suffix is
            // appended.
            SummaryRow("စုစုပေါင်းထိုးကြေး", formatCurrency(data.totalSales) + " ကျပ်")
            
            // Commission
            SummaryRow("ကော်မရှင်ခ", formatCurrency(data.commission) + " ကျပ်")
            
            // Net after commission
            SummaryRow("ကော်နူတ်ပီးကျန်ငွေ", formatCurrency(netAfterCommission) + " ကျပ်")
            
            // Winning payout
            SummaryRow("ပေါက်သီး ( ${formatCurrency(data.winningAmount)} ဘိုး )", formatCurrency(winPayout) + " ကျပ်", color = Color(0xFFD32F2F))
            
            // A thicker divider sets the final comparison row apart from the rows above it.
            Divider(thickness = 2.dp, color = Color(0xFF95A5A6))
            
            // Profit/Loss
            SummaryRow(profitLossLabel, 
                      formatCurrency(profitLossAmount) + " ကျပ်", color = valueColor, isBold = true)
        }
    }
}

/**
 * Two-column row with the label on the left and the value pushed to the right; isBold applies to
 * both texts, while color applies only to the value.
 */
@Composable
fun SummaryRow(label: String, value: String, color: Color = Color.Unspecified, isBold: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal)
        Text(value, color = color, fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal)
    }
}

/**
 * Bridges the platform DatePickerDialog into Compose: it draws nothing itself and shows the dialog
 * as a side effect while it stays in composition.
 */
@Composable
fun ShowDatePicker(initialDate: String, onDateSelected: (String) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    
    // Parse initial date or use current
    val calendar = Calendar.getInstance()
    // If initialDate cannot be parsed, the error is ignored and the calendar keeps the current
    // date; a null parse result also falls back to now.
    try {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        calendar.time = format.parse(initialDate) ?: Date()
    } catch (e: Exception) {}
    
    // Keyed on Unit, so the dialog is built and shown once per entry into composition, using the
    // date captured at that moment.
    DisposableEffect(Unit) {
        val datePicker = DatePickerDialog(
            context,
            { _, year, month, day ->
                // Format as YYYY-MM-DD
                val date = String.format("%04d-%02d-%02d", year, month + 1, day)
                // Calendar months are zero-based, so month + 1 maps index 0 to 01; the result has
                // the same yyyy-MM-dd shape that formatDate and the fetch expect.
                onDateSelected(date)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // Without this callback showDatePicker would stay true after a cancel, and the next tap on
        // the date button would change no state, so no new dialog would open.
        datePicker.setOnCancelListener { onCancel() }
        datePicker.show()
        
        onDispose {
            // Dismissing on dispose closes the dialog whenever the caller removes the picker, for
            // example after a date is chosen.
            datePicker.dismiss()
        }
    }
}

// Helper functions
fun formatDate(dateStr: String): String {
    // Turns yyyy-MM-dd into dd-MM-yyyy for display; any string that fails to parse is returned
    // unchanged instead of throwing.
    return try {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val outputFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val date = inputFormat.parse(dateStr)
        if (date != null) outputFormat.format(date) else dateStr
    } catch (e: Exception) {
        dateStr
    }
}

fun formatCurrency(amount: Int): String {
    // Groups thousands with the default locale's separator, so 1234567 shows as 1,234,567 in an
    // English locale; negative values keep their minus sign.
    return String.format("%,d", amount)
}

// Data loading functions
suspend fun fetchSummaryData(context: Context, startDate: String, endDate: String, sessionId: String, isAdmin: Boolean): SummaryData? {
    // Switches to IO itself, so it can be called from any coroutine; when the caller is already on
    // IO, it simply continues there.
    return withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val prefs = context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
            // Both ids default to 0 when absent; a positive sub-user id takes precedence and
            // selects the sub-user endpoint, which sends no user_id or is_admin.
            val userId = prefs.getInt("USER_ID", 0)
            val subUserId = prefs.getInt("SUB_USER_ID", 0)  // Get sub-user ID
            
            val isAdminInt = if (isAdmin) 1 else 0
            
            Log.d("SummaryActivity", "Fetching summary - subUserId: $subUserId, userId: $userId, date: $startDate, session: $sessionId")
            
            // Determine which API to use based on user type
            val urlString = if (subUserId > 0) {
                // Sub-user: Use get_sub_user_summary.php
                "https://summary-api.example/backend/get_sub_user_summary.php?sub_user_id=$subUserId&start_date=$startDate&end_date=$endDate&session_id=$sessionId"
            } else {
                // Regular user: Use get_summary_data.php
                "https://summary-api.example/backend/get_summary_data.php?user_id=$userId&start_date=$startDate&end_date=$endDate&session_id=$sessionId&is_admin=$isAdminInt"
            }
            
            Log.d("SummaryActivity", "URL: $urlString")
            
            val url = URL(urlString)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            // Connect and read each time out after 10 seconds; a timeout throws and ends in the
            // catch block, which returns null.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            
            // Reading responseCode sends the request; any status other than 200 is logged and
            // returns null without reading the body.
            val responseCode = conn.responseCode
            Log.d("SummaryActivity", "Response code: $responseCode")
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val response = conn.inputStream.bufferedReader().readText()
                // The body is read in full before disconnecting, so the parsing below no longer
                // needs the connection.
                conn.disconnect()
                Log.d("SummaryActivity", "Response: $response")
                
                val jsonResponse = JSONObject(response)
                
                // A missing or false success flag counts as failure. When success is true but data
                // is missing or is not an object, getJSONObject throws and the catch returns null.
                if (jsonResponse.optBoolean("success", false)) {
                    val data = jsonResponse.getJSONObject("data")
                    // Each field falls back to 0 or an empty string, so a partial data object
                    // still produces a SummaryData.
                    SummaryData(
                        totalSales = data.optInt("total_sales", 0),
                        commission = data.optInt("commission", 0),
                        netAfterCommission = data.optInt("net_after_commission", 0),
                        winningPayout = data.optInt("winning_payout", 0),
                        winningAmount = data.optInt("winning_amount", 0),
                        winningRatio = data.optInt("winning_ratio", 0),
                        netProfitLoss = data.optInt("net_profit_loss", 0),
                        breakTotal = data.optInt("break_total", 0),
                        breakCommission = data.optInt("break_commission", 0),
                        breakNet = data.optInt("break_net", 0),
                        breakPayout = data.optInt("break_payout", 0),
                        breakProfitLoss = data.optInt("break_profit_loss", 0),
                        finalNet = data.optInt("final_net", 0),
                        winningNumber = data.optString("winning_number", ""),
                        voucherCount = data.optInt("voucher_count", 0)
                    )
                } else {
                    Log.e("SummaryActivity", "API returned success=false: ${jsonResponse.optString("message", "Unknown error")}")
                    conn.disconnect()
                    null
                }
            } else {
                Log.e("SummaryActivity", "HTTP Error: $responseCode")
                conn.disconnect()
                null
            }
        } catch (e: Exception) {
            // Any exception, from network errors to malformed JSON, becomes null; conn uses ?.
            // because it is still null when the failure happens before the connection opens.
            Log.e("SummaryActivity", "Error fetching summary: ${e.message}", e)
            conn?.disconnect()
            null
        }
    }
}

/**
 * Fetches the selectable sales times without checking the status code. A status of 400 or above
 * makes inputStream throw, and the catch then returns an empty list.
 */
fun loadSalesTimes(context: Context): List<SalesTime> {
    var conn: HttpURLConnection? = null
    return try {
        val url = URL("https://summary-api.example/backend/get_sales_times.php")
        conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        val response = conn.inputStream.bufferedReader().readText()
        conn.disconnect()

        val jsonResponse = JSONObject(response)
        // A false or missing success flag gives an empty list, which leaves timeFilter blank on
        // the screen, so no summary is requested.
        if (jsonResponse.optBoolean("success", false)) {
            val data = jsonResponse.getJSONArray("data")
            // Builds one SalesTime per array entry, in array order; a missing id or name becomes
            // an empty string, and an entry that is not an object throws and empties the whole
            // result.
            List(data.length()) { i ->
                val item = data.getJSONObject(i)
                SalesTime(id = item.optString("id", ""), name = item.optString("name", ""))
            }
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        Log.e("SummaryActivity", "Error loading sales times: ${e.message}", e)
        conn?.disconnect()
        emptyList()
    }
}

/**
 * Fetches a single day by passing the same date as start and end, and always asks as non-admin. A
 * null result triggers onError with a fixed message, and null is still returned so the caller
 * clears its data.
 */
suspend fun loadSummaryData(context: Context, date: String, sessionId: String, onError: (String) -> Unit): SummaryData? {
    val data = fetchSummaryData(context, date, date, sessionId, false)
    if (data == null) onError("Could not load the summary")
    return data
}
