/*
 * Walks the sign-in flow of LoginActivity under Robolectric: splash, email and password form,
 * authenticator-code step, account-security refusals and company resolution, ending when
 * MainActivity is started with a current CompanySession. The main looper is advanced by hand
 * through idle(), so timed steps such as the splash run only when a test asks for it; loginForm()
 * idles 2000 ms to reach the form. started() waits for an intent to be launched and takes it off
 * the queue, and assertMainActivity builds on it, so each launch can be checked only once. The
 * view helpers read ids on the activity itself, whichever fragment currently holds those views.
 */
package com.drarevo.android.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.drarevo.android.AppTest
import com.drarevo.android.CompanySession
import com.drarevo.android.MainActivity
import com.drarevo.android.OWNER
import com.drarevo.android.OWNER_PASSWORD
import com.drarevo.android.OWNER_SECRET
import com.drarevo.android.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.totpCode
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class LoginJobsTest : AppTest() {
    private val member = "member@drarevo.test"
    private val memberPassword = "Member-Pass-2026!"
    /**
     * Passed as the third argument of signIn, the same value other tests pass with the member's
     * email and password.
     */
    private val memberPhone = "KRSXG5CTMVRXEZLU"

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun login(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * 2000 ms is the splash length that job1 pins down, so the form is showing when this returns.
     */
    private fun loginForm() = login().also { idle(2000) }
    private fun LoginActivity.screen() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
    private fun Activity.text(id: Int) = findViewById<TextView>(id)
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * btnLogin doubles as the Verify button in the code step, so the same click submits both
     * steps.
     */
    private fun submit(activity: Activity, email: String, password: String) {
        activity.text(R.id.etEmail).text = email
        activity.text(R.id.etPassword).text = password
        activity.text(R.id.btnLogin).performClick()
    }

    /**
     * nextStartedActivity removes the intent it returns, while peek only looks, so the wait does
     * not consume it.
     */
    private fun started(activity: Activity): Intent {
        until("an activity started") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * isCurrent() with no argument must hold for the session that was just entered.
     */
    private fun assertMainActivity(activity: Activity, uid: String) {
        assertEquals(MainActivity::class.java.name, started(activity).component?.className)
        assertEquals(uid, CompanySession.current?.uid)
        assertTrue(CompanySession.isCurrent())
    }

    // Job 1: start. Launcher, day mode, 2 s splash, then the login form or company resolution.
    @Test
    fun job1_start_splashThenLoginFormOrCompanyResolution() {
        // Day mode has to be the default before any activity is built.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component?.className)

        val nobody = Robolectric.buildActivity(LoginActivity::class.java, Intent(launch)).setup().get()
        // After 1900 ms the splash still shows; 100 ms more reaches 2000 and the form replaces it,
        // so the splash ends after 1900 ms and no later than 2000.
        idle(1900)
        assertTrue(nobody.screen() is StartingFragment)
        idle(100)
        assertTrue(nobody.screen() is LoginFragment)

        // Somebody signed in while the splash shows: the splash goes on to company resolution.
        val somebody = Robolectric.buildActivity(LoginActivity::class.java, Intent(launch)).setup().get()
        // The sign-in happens after setup but before any idling, so the splash is still on screen.
        signIn()
        assertTrue(somebody.screen() is StartingFragment)
        idle(2000)
        assertTrue(somebody.screen() is CompanyFragment)
        assertMainActivity(somebody, "u-owner")
    }

    // Job 2: sign in. Blank fields and a wrong password give toasts and keep the form.
    @Test
    fun job2_signIn_blankFieldsAndWrongPassword() {
        val activity = loginForm()
        activity.text(R.id.btnLogin).performClick()
        assertEquals("Enter email and password", ShadowToast.getTextOfLatestToast())

        submit(activity, OWNER, "Wrong-Pass-2026!")
        // The wait ends once the toast differs from the blank-field one, that is, once the failed
        // attempt has answered.
        until("failure toast") { ShadowToast.getTextOfLatestToast() != "Enter email and password" }
        assertEquals("Login failed. Check your email, password and connection.", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.screen() is LoginFragment)
        // A failed attempt clears the password, keeps the form and enables the button again.
        assertEquals("", activity.text(R.id.etPassword).text.toString())
        assertTrue(activity.text(R.id.btnLogin).isEnabled)
    }

    /** A six-digit code no nearby time step of [secret] accepts. */
    private fun wrongCode(secret: String): String {
        // Codes for seven 30-second steps, from 90 s before now to 90 s after; seven codes can
        // rule out at most seven of the ten candidates 000000 to 999999, so first always finds
        // one.
        val near = (-3..3).map { totpCode(secret, System.currentTimeMillis() + it * 30_000L) }
        return (0..9).map { "$it".repeat(6) }.first { it !in near }
    }

    // Job 3: authenticator step. Only six digits pass, a wrong code keeps the step, Cancel goes back.
    @Test
    fun job3_authenticatorStep_sixDigitsWrongCodeAndCancel() {
        val activity = loginForm()
        // The email is padded with spaces and still reaches the code step.
        submit(activity, " $OWNER ", OWNER_PASSWORD)
        until("code step") { activity.shown(R.id.totpFields) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.etEmail).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.totpFactor).visibility) // one factor: no chooser
        val code = activity.findViewById<EditText>(R.id.etTotpCode)
        val verify = activity.text(R.id.btnLogin)
        assertEquals("Verify code", verify.text.toString())

        // Five digits are refused at once: the error is checked right after the click, without
        // waiting.
        code.setText("12345")
        verify.performClick()
        assertEquals("Enter the six-digit authenticator code", code.error?.toString())

        // A wrong code keeps the code step, clears the field and leaves nobody signed in.
        code.setText(wrongCode(OWNER_SECRET))
        verify.performClick()
        until("code refused") { code.error?.startsWith("The code is incorrect") == true }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.shown(R.id.totpFields))
        assertEquals("", code.text.toString())

        // Cancel brings the form back and restores the button text.
        activity.text(R.id.btnCancelTotp).performClick()
        assertTrue(activity.shown(R.id.etEmail))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.totpFields).visibility)
        assertEquals("Log in", verify.text.toString())
    }

    // Job 3: authenticator step with two factors. The chosen factor's code signs in.
    @Test
    fun job3_factorChooser_secondFactorSignsIn() {
        val activity = loginForm()
        submit(activity, member, memberPassword)
        until("code step") { activity.shown(R.id.totpFields) }
        val chooser = activity.findViewById<Spinner>(R.id.totpFactor)
        assertEquals(View.VISIBLE, chooser.visibility)
        assertEquals(listOf("Work phone", "Tablet"), List(chooser.adapter.count) { chooser.adapter.getItem(it) })

        // Index 1 picks the second factor, and the code comes from that factor's own secret.
        chooser.setSelection(1)
        activity.text(R.id.etTotpCode).text = totpCode("GEZDGNBVGY3TQOJQ")
        activity.text(R.id.btnLogin).performClick()
        assertMainActivity(activity, "u-member")
    }

    // Job 3: a code verified while the screen is paused moves on to the company when it resumes.
    @Test
    fun job3_codeVerifiedWhilePaused_movesOnAtResume() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup().also { idle(2000) }
        val activity = controller.get()
        submit(activity, OWNER, OWNER_PASSWORD)
        until("code step") { activity.shown(R.id.totpFields) }
        val code = activity.findViewById<EditText>(R.id.etTotpCode)
        code.setText(totpCode(OWNER_SECRET))
        activity.text(R.id.btnLogin).performClick()
        // The pause comes right after the click, so verification finishes while the screen is
        // paused.
        controller.pause()
        until("code verified") { code.text.isEmpty() && FirebaseAuth.getInstance().currentUser != null }
        // While paused, the form stays and nothing moves on until resume.
        assertTrue(activity.screen() is LoginFragment)
        controller.resume()
        assertMainActivity(activity, "u-owner")
    }

    // Job 4: account security on the company screen. PasswordExpired offers the reset email,
    // AuthenticatorRequired the web security page.
    @Test
    fun job4_accountSecurity_expiredPasswordAndMissingAuthenticator() {
        signIn("expired@drarevo.test", "Expired-Pass-2025!", "MFRGGZDFMZTWQ2LK")
        val expired = login()
        until("reset-email button") { expired.shown(R.id.companyResetPassword) }
        // The status shows the message of the refusal type, compared through a fresh instance.
        assertEquals(AccountSecurity.PasswordExpired().message, expired.text(R.id.companyStatus).text.toString())
        assertEquals(View.GONE, expired.findViewById<View>(R.id.companySecurityWeb).visibility)
        expired.text(R.id.companyResetPassword).performClick()
        until("email toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Password change email sent. Open the link in your inbox, then log in again.", ShadowToast.getTextOfLatestToast())
        // The refused account enters no company.
        assertNull(CompanySession.current)

        FirebaseAuth.getInstance().signOut()
        // No secret is given here, matching an account with no authenticator, which gets the
        // web-security refusal.
        signIn("plain@drarevo.test", "Plain-Pass-2026!")
        val plain = login()
        until("web security button") { plain.shown(R.id.companySecurityWeb) }
        assertEquals(AccountSecurity.AuthenticatorRequired().message, plain.text(R.id.companyStatus).text.toString())
        assertEquals(View.GONE, plain.findViewById<View>(R.id.companyResetPassword).visibility)
        plain.text(R.id.companySecurityWeb).performClick()
        // The web button starts an ACTION_VIEW intent for the security page.
        val web = shadowOf(plain).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(Uri.parse("https://portal.example/mfa-required.html"), web.data)
    }

    // Job 5: company resolution for the owner. The sign-in email is copied to the profile and the
    // owned company is entered.
    @Test
    fun job5_owner_emailCopiedAndOwnedCompanyEntered() {
        signIn()
        val profile = FirebaseFirestore.getInstance().collection("users").document("u-owner")
        // The profile's email is made stale, so the check below shows it was overwritten with the
        // sign-in email.
        await(profile.update("email", "old@drarevo.test"))
        val activity = login()
        assertMainActivity(activity, "u-owner")
        assertEquals("owner", CompanySession.current?.role)
        assertEquals("c-demo", CompanySession.current?.id)
        assertEquals(OWNER, await(profile.get(Source.SERVER)).getString("email"))
    }

    // Job 5: the companies list, paged by 50. Load more, a single company left entered at once, or
    // a company chosen from the first page.
    @Test
    fun job5_companyList_loadMoreAndChoose() {
        signIn(member, memberPassword, memberPhone)
        val rows = FirebaseFirestore.getInstance().collection("users").document("u-member").collection("companies")
        // 49 rows of companies the member cannot read, sorted before c-demo: a full first page.
        repeat(49) { await(rows.document("c-a%02d".format(it)).set(mapOf("name" to "Gone", "role" to "member"))) }

        val paged = login()
        val choices = paged.findViewById<LinearLayout>(R.id.companyChoices)
        until("first page") { paged.shown(R.id.companyLoadMore) }
        assertEquals("Choose company", paged.text(R.id.companyStatus).text.toString())
        // Rows for companies the member cannot read are left out, so only one button shows.
        assertEquals(listOf("Demo Trading Ltd"), List(choices.childCount) { (choices.getChildAt(it) as Button).text.toString() })
        assertNull(shadowOf(paged).peekNextStartedActivity())
        // The second page is empty, so the single company left is entered without a choice.
        paged.text(R.id.companyLoadMore).performClick()
        assertMainActivity(paged, "u-member")
        assertEquals(View.GONE, paged.findViewById<View>(R.id.companyLoadMore).visibility)

        // Clears the session so the next LoginActivity resolves a company again.
        CompanySession.clear()
        val chosen = login()
        val list = chosen.findViewById<LinearLayout>(R.id.companyChoices)
        // Both conditions are awaited so the one button exists before it is clicked.
        until("first page") { chosen.shown(R.id.companyLoadMore) && list.childCount == 1 }
        list.getChildAt(0).performClick()
        assertMainActivity(chosen, "u-member")
        assertEquals("member", CompanySession.current?.role)
    }

    // Job 5: no company to choose offers Retry, which resolves again.
    @Test
    fun job5_noCompany_retry() {
        signIn(member, memberPassword, memberPhone)
        val row = FirebaseFirestore.getInstance().collection("users").document("u-member").collection("companies").document("c-demo")
        // With the member's only company row deleted, resolution finds nothing to offer.
        await(row.delete())
        val activity = login()
        until("Retry") { activity.shown(R.id.companyRetry) }
        assertEquals(
            "No available company. Open DrareVo7 on the web to create or join one.",
            activity.text(R.id.companyStatus).text.toString()
        )
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // The row is written back, so Retry resolves again and enters the company.
        await(row.set(mapOf("name" to "Demo Trading Ltd", "role" to "member")))
        activity.text(R.id.companyRetry).performClick()
        assertMainActivity(activity, "u-member")
    }
}
