/*
 * Robolectric tests of LoginActivity against a backend serving sample data. signIn fills the three
 * fields, clicks the login button, and pumps the main looper until the activity finishes or the
 * button is enabled again. The tests cover a good sign-in that stores the returned user in
 * UserPrefs and opens MainActivity, and the remember-me round trip across two starts. They also
 * cover a wrong password, and a local check on empty fields together with the password eye toggle.
 */
package com.norlero

import android.content.Context
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Runs against the stand-in backend (stubs/Backend.java) on its sample data.
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and accept
     * clicks.
     */
    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun signIn(activity: LoginActivity, agentId: String, username: String, password: String) {
        activity.findViewById<EditText>(R.id.etId).setText(agentId)
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        val button = activity.findViewById<AppCompatButton>(R.id.btnLogin)
        button.performClick()
        // The request runs on its own thread, then posts its answer to the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        // Success shows as the activity finishing, failure as the button being enabled again. If
        // the button is still enabled straight after the click, the loop ends at once without
        // waiting.
        while (!activity.isFinishing && !button.isEnabled) {
            // The ten-second deadline turns a missing answer into a failed assertion instead of a
            // hang.
            assertTrue("no answer from the backend", System.currentTimeMillis() < deadline)
            // Sleeping gives the request thread time, and idle then runs whatever that thread
            // posted to the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun goodSignInWithRememberMeStoresTheUserAndOpensHome() {
        val activity = start()
        // Checked before signing in, so the credentials are remembered for the next start.
        activity.findViewById<CheckBox>(R.id.cbRememberMe).isChecked = true
        signIn(activity, "A100", "mya", "secret")

        // All stored values are read from the same UserPrefs file. Each expected value comes from
        // the matching sample user, and SESSION_PASSWORD must be absent.
        val prefs = activity.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        assertEquals(7, prefs.getInt("SUB_USER_ID", 0))
        assertEquals(1, prefs.getInt("USER_ID", 0))
        assertEquals(107, prefs.getInt("DISPLAY_ID", 0))
        assertEquals("mya", prefs.getString("USER_NAME", null))
        assertEquals("Kyaw Kyaw", prefs.getString("AGENT_NAME", null))
        assertEquals(10, prefs.getInt("USER_COMMISSION", 0))
        assertEquals(80, prefs.getInt("USER_COMPENSATION", 0))
        assertTrue(prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", false))
        assertFalse(prefs.contains("SESSION_PASSWORD"))
        // ShadowToast records the text of the latest toast.
        assertEquals("Login Success", ShadowToast.getTextOfLatestToast())
        // nextStartedActivity pops the intent the activity started, here the MainActivity one
        // carrying the user's ids and name as extras.
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component?.className)
        assertEquals(1, home.getIntExtra("USER_ID", 0))
        assertEquals("mya", home.getStringExtra("USER_NAME"))
        assertEquals(7, home.getIntExtra("SUB_USER_ID", 0))

        // The next start is filled in; signing in with "remember me" unchecked forgets it.
        val next = start()
        // The new activity reads the same application preferences, so the remembered agent ID,
        // username and password come back filled in.
        assertEquals("A100", next.findViewById<EditText>(R.id.etId).text.toString())
        assertEquals("mya", next.findViewById<EditText>(R.id.etUsername).text.toString())
        assertEquals("secret", next.findViewById<EditText>(R.id.etPassword).text.toString())
        val remember = next.findViewById<CheckBox>(R.id.cbRememberMe)
        assertTrue(remember.isChecked)
        // With the box unchecked, the test expects the remember_me key and the saved password to
        // be gone from UserPrefs after signing in.
        remember.isChecked = false
        signIn(next, "A100", "mya", "secret")
        assertFalse(prefs.contains("remember_me"))
        assertNull(prefs.getString("saved_password", null))
    }

    @Test
    fun wrongPasswordShowsTheServerMessageAndGivesTheButtonBack() {
        val activity = start()
        // Here the loop ends because the button is enabled again, not because the activity
        // finished.
        signIn(activity, "A100", "mya", "wrong")

        val error = activity.findViewById<TextView>(R.id.tvError)
        assertEquals(View.VISIBLE, error.visibility)
        // The text must equal the server's message word for word.
        assertEquals("Wrong agent ID, username or password", error.text.toString())
        // The button label must be back to its idle text.
        assertEquals("ဝင်ရောက်ရန်", activity.findViewById<AppCompatButton>(R.id.btnLogin).text.toString())
        // Null means no activity was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun emptyFieldSendsNothingAndTheEyeTogglesMasking() {
        val activity = start()
        activity.findViewById<EditText>(R.id.etId).setText("A100")
        // Only the ID is filled, so the click fails the local check and the button stays enabled.
        // signIn is not used here because its loop would end at once.
        activity.findViewById<AppCompatButton>(R.id.btnLogin).performClick()
        assertEquals("အချက်အလက်များ အပြည့်အစုံ ဖြည့်ပါ", activity.findViewById<TextView>(R.id.tvError).text.toString())
        assertTrue(activity.findViewById<AppCompatButton>(R.id.btnLogin).isEnabled)

        val password = activity.findViewById<EditText>(R.id.etPassword)
        val eye = activity.findViewById<ImageView>(R.id.btnTogglePassword)
        // The field starts masked. The first tap clears the transformation method to show the
        // text, and the second puts a PasswordTransformationMethod back.
        eye.performClick()
        assertNull(password.transformationMethod)
        eye.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
