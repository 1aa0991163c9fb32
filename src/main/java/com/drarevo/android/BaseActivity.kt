/*
 * Base screen for signed-in activities that keeps the UI tied to a valid CompanySession. On create
 * and on resume it checks the session. If the session is no longer current, it clears it and
 * restarts the task at LoginActivity, with SalesPush carrying the launching intent's destination
 * into the login intent. While the screen is resumed, a main-thread timer re-runs the same check
 * when the session's password validity runs out, and onStop cancels that timer. It also supplies
 * the shared options menu for the to-do list, settings and logout.
 */
package com.drarevo.android

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth
import com.drarevo.android.login.LoginActivity
import com.drarevo.android.notifications.SalesPush
import com.drarevo.android.settings.SettingsActivity

open class BaseActivity : AppCompatActivity() {
    /**
     * Posts to the main looper, so the delayed session check runs on the UI thread alongside the
     * lifecycle callbacks.
     */
    private val expiryHandler = Handler(Looper.getMainLooper())
    private val expiryCheck = Runnable { ensureCompany() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
        }
        ensureCompany()
        supportActionBar?.apply {
            title = CompanySession.current?.name
            subtitle = null
        }
    }

    override fun onResume() {
        super.onResume()
        ensureCompany()
        // Schedule a re-check for when the session's password expires, so an open
        // screen falls back to the login flow.
        expiryHandler.removeCallbacks(expiryCheck)
        CompanySession.current?.let {
            // The delay is the time left until passwordValidUntil, floored at 1 ms, so an already
            // expired session is re-checked almost at once: 500 ms past expiry gives -500, which
            // becomes 1.
            expiryHandler.postDelayed(expiryCheck, (it.passwordValidUntil - System.currentTimeMillis()).coerceAtLeast(1))
        }
        supportActionBar?.apply {
            subtitle = null
        }
    }

    override fun onStop() {
        expiryHandler.removeCallbacks(expiryCheck)
        super.onStop()
    }

    private fun ensureCompany() {
        if (!CompanySession.isCurrent()) {
            CompanySession.clear()
            // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back cannot return to a
            // screen of the ended session.
            startActivity(SalesPush.copyDestination(intent, Intent(this, LoginActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    protected fun logoutUser() {
        // Unlike ensureCompany, logout also clears SalesPush state and Firebase sign-in, and
        // passes no destination on to the login screen.
        SalesPush.clear(this)
        CompanySession.clear()
        FirebaseAuth.getInstance().signOut()
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.findItem(R.id.action_version)?.title = "Version ${BuildConfig.VERSION_NAME}"
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_todo -> {
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the stack instead of
                // stacking a new one, and EXTRA_OPEN_TODO is passed as true.
                startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_TODO, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            R.id.action_logout -> {
                logoutUser()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
