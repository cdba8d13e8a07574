/*
 * Signs a sub-user in. The activity reads an agent id, username and password, posts them
 * form-encoded to the login endpoint on a background thread, and hands the reply back to the main
 * thread for parsing. A successful JSON reply is unpacked into shared preferences under fixed
 * keys, and the user is sent to MainActivity; a failure shows a message and re-enables the button.
 * The same preferences file holds the remembered credentials: onCreate reads them back before any
 * login, and handleLoginResponse rewrites or clears them after a success. The login button stays
 * disabled from the start of a request until the activity finishes or resetButton runs.
 */
package com.norlero

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    private lateinit var etAgentId: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnTogglePassword: ImageView
    private lateinit var btnLogin: AppCompatButton
    private lateinit var tvError: TextView
    private lateinit var cbRememberMe: CheckBox

    /**
     * Preferences file and keys for the remember-me values. handleLoginResponse writes its session
     * keys into this same file.
     */
    private val PREFS_NAME = "UserPrefs"
    private val KEY_AGENT_ID = "saved_agent_id"
    private val KEY_USERNAME = "saved_username"
    private val KEY_PASSWORD = "saved_password"
    private val KEY_REMEMBER = "remember_me"

    // ⭐ Sub-user login API endpoint
    private val LOGIN_URL = "https://login-service.example/backend/login_end_user.php"

    /**
     * Tracks whether the password is shown in plain text. It starts false to match the masked
     * field.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        etAgentId = findViewById(R.id.etId)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnTogglePassword = findViewById(R.id.btnTogglePassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvError = findViewById(R.id.tvError)
        cbRememberMe = findViewById(R.id.cbRememberMe)

        val sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val rememberMe = sharedPref.getBoolean(KEY_REMEMBER, false)

        // Fields are prefilled only when the flag was stored as true. A missing flag defaults to
        // false, so a first launch leaves them empty.
        if (rememberMe) {
            etAgentId.setText(sharedPref.getString(KEY_AGENT_ID, ""))
            etUsername.setText(sharedPref.getString(KEY_USERNAME, ""))
            etPassword.setText(sharedPref.getString(KEY_PASSWORD, ""))
            cbRememberMe.isChecked = true
        }

        btnTogglePassword.setOnClickListener {
            // A null transformation shows the raw text, and the password transformation masks it
            // again. The icon is switched to match each state.
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.transformationMethod = null
                btnTogglePassword.setImageResource(android.R.drawable.ic_menu_view)
            } else {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                btnTogglePassword.setImageResource(android.R.drawable.ic_secure)
            }
            // Changing the transformation moves the cursor, so it is put back at the end of the
            // text.
            etPassword.setSelection(etPassword.text.length)
        }

        btnLogin.setOnClickListener {
            // Values are trimmed, so input made only of spaces counts as empty and no request is
            // sent.
            val agentId = etAgentId.text.toString().trim()
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString().trim()

            if (agentId.isEmpty() || username.isEmpty() || password.isEmpty()) {
                showError("အချက်အလက်များ အပြည့်အစုံ ဖြည့်ပါ")
                return@setOnClickListener
            }

            login(agentId, username, password)
        }
    }

    /**
     * Disables the button and hides any old error, then runs the request on a one-thread executor.
     * Every outcome is posted to the main looper, because views may only be changed there.
     */
    private fun login(agentId: String, username: String, password: String) {
        btnLogin.isEnabled = false
        btnLogin.text = "Loading..."
        tvError.visibility = View.GONE

        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL(LOGIN_URL)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true

                // Each value is URL-encoded as UTF-8, so characters such as & or = in a password
                // cannot split the form body.
                val postData = "agent_id=${URLEncoder.encode(agentId, "UTF-8")}" +
                        "&username=${URLEncoder.encode(username, "UTF-8")}" +
                        "&password=${URLEncoder.encode(password, "UTF-8")}"

                conn.outputStream.use { it.write(postData.toByteArray()); it.flush() }

                // Reading responseCode sends the request and waits for the status. Only 200 leads
                // to parsing; any other code is shown as text, for example Server Error: 500.
                val responseCode = conn.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val responseText = conn.inputStream.bufferedReader().use { it.readText() }

                    handler.post { handleLoginResponse(responseText) }
                } else {
                    handler.post {
                        showError("Server Error: $responseCode")
                        resetButton()
                    }
                }
                conn.disconnect()

            } catch (e: Exception) {
                handler.post {
                    showError("Connection Error: ${e.message}")
                    resetButton()
                }
            }
        }
        // Lets the queued task finish and then ends its thread, so each call to login uses a fresh
        // executor.
        executor.shutdown()
    }

    /**
     * Runs on the main thread. The status must equal "success" exactly; otherwise the server's
     * message, or "Login Failed" when there is none, is shown.
     */
    private fun handleLoginResponse(response: String) {
        try {
            val json = JSONObject(response)
            if (json.has("status") && json.getString("status") == "success") {

                // id, parent_user_id, display_id and username are required, and a missing one
                // throws into the parse-error branch. Optional fields fall back: commission to 0,
                // compensation to 85, agent name to empty.
                val user = json.getJSONObject("user")
                val subUserId = user.getInt("id")
                val parentUserId = user.getInt("parent_user_id")
                val displayId = user.getInt("display_id")
                val userName = user.getString("username")
                val commission = if (user.has("commission_rate")) user.getInt("commission_rate") else 0
                val compensation = if (user.has("compensation")) user.getInt("compensation") else 85
                // Accounts without an "is_active" flag are treated as active
                val isActive = !user.has("is_active") || user.getInt("is_active") == 1
                val agentName = if (user.has("agent_name")) user.getString("agent_name") else ""

                val sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                val editor = sharedPref.edit()

                editor.putInt("SUB_USER_ID", subUserId)
                // The parent's id is stored and passed on as USER_ID, while the account's own id
                // goes under SUB_USER_ID.
                editor.putInt("USER_ID", parentUserId)
                editor.putInt("DISPLAY_ID", displayId)
                editor.putString("USER_NAME", userName)
                editor.putString("AGENT_NAME", agentName)
                editor.putInt("USER_COMMISSION", commission)
                editor.putInt("USER_COMPENSATION", compensation)
                editor.putBoolean("USER_ACCOUNT_IS_ACTIVE", isActive)
                // Any stored SESSION_PASSWORD is dropped on each successful login.
                editor.remove("SESSION_PASSWORD")

                // When the box is unchecked, all remember-me keys are removed, so the next launch
                // starts with empty fields.
                if (cbRememberMe.isChecked) {
                    editor.putBoolean(KEY_REMEMBER, true)
                    // Raw field text is stored here, not the trimmed values that were sent to the
                    // server.
                    editor.putString(KEY_AGENT_ID, etAgentId.text.toString())
                    editor.putString(KEY_USERNAME, etUsername.text.toString())
                    editor.putString(KEY_PASSWORD, etPassword.text.toString())
                } else {
                    editor.remove(KEY_REMEMBER)
                    editor.remove(KEY_AGENT_ID)
                    editor.remove(KEY_USERNAME)
                    editor.remove(KEY_PASSWORD)
                }

                // apply writes to disk in the background, but the values are already visible in
                // memory to MainActivity.
                editor.apply()

                Toast.makeText(this, "Login Success", Toast.LENGTH_SHORT).show()

                val intent = Intent(this, MainActivity::class.java)
                intent.putExtra("USER_ID", parentUserId)
                intent.putExtra("USER_NAME", userName)
                intent.putExtra("SUB_USER_ID", subUserId)
                startActivity(intent)
                // Removes the login screen from the back stack, so pressing back in MainActivity
                // does not return here.
                finish()

            } else {
                val message = if (json.has("message")) json.getString("message") else "Login Failed"
                showError(message)
                resetButton()
            }

        } catch (e: Exception) {
            // Reached for a body that is not JSON, or for a missing or wrongly typed user field.
            showError("Data Parse Error")
            e.printStackTrace()
            resetButton()
        }
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = View.VISIBLE
    }

    /**
     * Undoes the loading state set in login. It is called on every failure path so the user can
     * try again.
     */
    private fun resetButton() {
        btnLogin.isEnabled = true
        btnLogin.text = "ဝင်ရောက်ရန်"
    }
}
