package com.drarevo.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.drarevo.android.login.LoginActivity
import com.drarevo.android.login.LoginFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SessionJobsTest : AppTest() {
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The login screen (started last, as a new task) a screen of the session fell back to. */
    private fun assertBackToLogin(activity: Activity) {
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(activity.isFinishing)
        assertNull(CompanySession.current)
    }

    // Job 6: enter company. A deleted company is refused; once restored, Retry enters it and
    // MainActivity opens with its name.
    @Test
    fun job6_enterCompany_deletedRefusedThenEntered() {
        signIn()
        val company = FirebaseFirestore.getInstance().collection("companies").document("c-demo")
        await(company.update("deleting", true))
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        until("refusal") { login.shown(R.id.companyRetry) }
        assertEquals(
            "This company is unavailable or your membership has changed.",
            login.findViewById<TextView>(R.id.companyStatus).text.toString()
        )
        assertNull(CompanySession.current)
        assertNull(shadowOf(login).peekNextStartedActivity())

        await(company.update("deleting", false))
        login.findViewById<View>(R.id.companyRetry).performClick()
        until("entered") { shadowOf(login).peekNextStartedActivity() != null }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val entered = CompanySession.current!!
        assertEquals(listOf("c-demo", "Demo Trading Ltd", "owner"), listOf(entered.id, entered.name, entered.role))
        assertTrue(entered.passwordValidUntil > System.currentTimeMillis())

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
        assertEquals("Demo Trading Ltd", main.supportActionBar?.title)
    }

    // Job 20: logout from the menu (session, push binding and sign-in cleared, back to login) and
    // from the company screen.
    @Test
    fun job20_logout_menuAndCompanyScreen() {
        enterCompany()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val push = RuntimeEnvironment.getApplication().getSharedPreferences("SalesPush", Context.MODE_PRIVATE)
        assertEquals("u-owner", push.getString("uid", null))

        shadowOf(main).clickMenuItem(R.id.action_logout)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(push.getString("uid", null))
        assertBackToLogin(main)

        // The company screen of an account that cannot go on has its own Logout.
        signIn("plain@drarevo.test", "Plain-Pass-2026!")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        until("security refusal") { login.shown(R.id.companySecurityWeb) }
        login.findViewById<View>(R.id.companyLogout).performClick()
        until("login form") { login.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment }
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    // Job 21: session expiry. An open screen falls back to login once the password deadline passes.
    @Test
    fun job21_sessionExpiry_openScreenFallsBackToLogin() {
        val verified = enterCompany()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The same login enters again with a deadline shorter than the verified one, and the
        // screen is paused and resumed (which schedules the check anew).
        val deadline = System.currentTimeMillis() + 1500
        assertTrue(deadline < verified.passwordValidUntil)
        await(CompanySession.enter("c-demo", deadline))
        screen.pause().resume()
        val main = screen.get()
        assertFalse(main.isFinishing)

        Thread.sleep((deadline - System.currentTimeMillis() + 50).coerceAtLeast(0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertBackToLogin(main)
    }
}
