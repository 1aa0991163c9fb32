package com.drarevo.android.login

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.firebase.auth.FirebaseAuth
import com.drarevo.android.R

/**
 * Splash screen. After two seconds it shows the login form when nobody is signed in,
 * or resolves the company of the signed-in user otherwise.
 */
class StartingFragment : Fragment(R.layout.fragment_starting) {
    private val handler = Handler(Looper.getMainLooper())
    private val continueLogin = Runnable {
        if (view == null || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@Runnable
        if (FirebaseAuth.getInstance().currentUser == null) {
            (activity as? LoginActivity)?.showLoginFragment()
        } else {
            (activity as? LoginActivity)?.resolveCompany()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume restarts the full 2000 ms wait.
        handler.postDelayed(continueLogin, 2000)
    }

    override fun onPause() {
        // Removing the callback keeps navigation from firing while the fragment is paused.
        handler.removeCallbacks(continueLogin)
        super.onPause()
    }
}
