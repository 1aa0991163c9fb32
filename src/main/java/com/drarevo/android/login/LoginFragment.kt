/*
 * Runs a two-stage sign-in screen. It first tries email and password through FirebaseAuth. If that
 * fails with a multi-factor exception that carries TOTP hints, a second stage finishes the sign-in
 * with a six-digit code. `resolver` (non-null means the code stage) and `busy` (a request in
 * flight) are shared by the click listeners, the async callbacks and render, and every change to
 * them is followed by render, which sets all visibility and enabled states from them. Callbacks
 * drop results whose captured view is no longer the fragment's view, and success goes through
 * complete.
 */
package com.drarevo.android.login

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.drarevo.android.CompanySession
import com.drarevo.android.R

/** Email/password sign-in, followed by a TOTP challenge when the account requires one. */
class LoginFragment : Fragment(R.layout.fragment_login) {
    /**
     * Pending second-factor challenge from the failed password attempt; null means the
     * email/password stage is shown.
     */
    private var resolver: MultiFactorResolver? = null
    /**
     * Set when a request starts and cleared in its callbacks; both buttons ignore taps while it is
     * true, so at most one request runs at a time.
     */
    private var busy = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val email = view.findViewById<EditText>(R.id.etEmail)
        val password = view.findViewById<EditText>(R.id.etPassword)
        val totpCode = view.findViewById<EditText>(R.id.etTotpCode)
        val totpFactor = view.findViewById<Spinner>(R.id.totpFactor)
        val button = view.findViewById<Button>(R.id.btnLogin)
        val cancelTotp = view.findViewById<Button>(R.id.btnCancelTotp)

        cancelTotp.setOnClickListener {
            // Outside a request, dropping the resolver returns the screen to the email/password
            // stage, so the next tap starts a fresh password sign-in.
            if (busy) return@setOnClickListener
            resolver = null
            totpCode.text.clear()
            render()
        }

        button.setOnClickListener {
            if (busy) return@setOnClickListener

            val pendingResolver = resolver
            if (pendingResolver != null) {
                val code = totpCode.text.toString().trim()
                // Trimmed input must be exactly six ASCII digits: " 123456 " passes, while "12345"
                // and "1234567" are rejected with a field error.
                if (!code.matches(Regex("[0-9]{6}"))) {
                    totpCode.error = "Enter the six-digit authenticator code"
                    return@setOnClickListener
                }
                // Filtered the same way as the spinner's list, so the selected position indexes
                // the matching hint. With one TOTP hint the spinner is hidden but sits at position
                // 0, which picks that hint. An invalid position makes getOrNull return null and
                // the tap does nothing.
                val factor = pendingResolver.hints
                    .filter { it.factorId == TotpMultiFactorGenerator.FACTOR_ID }
                    .getOrNull(totpFactor.selectedItemPosition)
                    ?: return@setOnClickListener

                busy = true
                render()
                val assertion = TotpMultiFactorGenerator.getAssertionForSignIn(factor.uid, code)
                pendingResolver.resolveSignIn(assertion)
                    .addOnSuccessListener { complete(view) }
                    .addOnFailureListener {
                        // Results arriving after the view was destroyed or recreated are ignored,
                        // because the captured widgets belong to the old view.
                        if (this.view !== view) return@addOnFailureListener
                        busy = false
                        // The resolver is kept, so the user can retry the same challenge with a
                        // newer code.
                        totpCode.text.clear()
                        render()
                        totpCode.error =
                            "The code is incorrect, expired, or could not be verified. Try the latest code, or Cancel to log in again."
                    }
                return@setOnClickListener
            }

            // The password is checked with isEmpty and sent untrimmed, so spaces in it are kept,
            // while the email is trimmed.
            if (email.text.isBlank() || password.text.isEmpty()) {
                Toast.makeText(context, "Enter email and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            busy = true
            render()
            CompanySession.clear()
            FirebaseAuth.getInstance()
                .signInWithEmailAndPassword(email.text.toString().trim(), password.text.toString())
                .addOnSuccessListener { complete(view) }
                .addOnFailureListener { error ->
                    if (this.view !== view) return@addOnFailureListener
                    busy = false
                    // Only a multi-factor failure with at least one TOTP hint opens the code
                    // stage; hints of other factor types are not counted.
                    val multiFactor = error as? FirebaseAuthMultiFactorException
                    val factors = multiFactor?.resolver?.hints
                        ?.filter { it.factorId == TotpMultiFactorGenerator.FACTOR_ID }
                        .orEmpty()
                    if (factors.isNotEmpty()) {
                        // factors can only be non-empty when multiFactor is non-null, so this cast
                        // cannot fail.
                        resolver = multiFactor!!.resolver
                        // Labels follow the filtered hint order; an unnamed second hint shows as
                        // "Authenticator 2".
                        totpFactor.adapter = ArrayAdapter(
                            requireContext(),
                            android.R.layout.simple_spinner_item,
                            factors.mapIndexed { index, hint ->
                                hint.displayName ?: "Authenticator ${index + 1}"
                            }
                        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                        render()
                        totpCode.requestFocus()
                    } else {
                        render()
                        // A multi-factor failure without TOTP hints gets a different message from
                        // an ordinary failure.
                        Toast.makeText(
                            context,
                            if (multiFactor != null) {
                                "This account needs a supported authenticator. Manage account security on DrareVo web."
                            } else {
                                "Login failed. Check your email, password and connection."
                            },
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            // Runs as soon as the request is started, before any callback, since the password has
            // already been passed to the call.
            password.text.clear()
        }
        render()
    }

    /** Finishes a successful sign-in, provided [screen] is still this fragment's view. */
    private fun complete(screen: View) {
        // Same stale-view guard as the failure callbacks.
        if (this.view !== screen) return
        resolver = null
        busy = false
        screen.findViewById<EditText>(R.id.etTotpCode).text.clear()
        screen.findViewById<EditText>(R.id.etPassword).text.clear()
        // Navigation happens only while resumed. A success that lands in any other state clears
        // the fields here, and LoginActivity.onResume moves the signed-in user on.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            (activity as? LoginActivity)?.resolveCompany()
        }
    }

    private fun render() {
        // Nothing to update when the fragment has no view.
        val screen = view ?: return
        val challenge = resolver != null
        screen.findViewById<EditText>(R.id.etEmail).apply {
            visibility = if (challenge) View.GONE else View.VISIBLE
            isEnabled = !busy
        }
        screen.findViewById<EditText>(R.id.etPassword).apply {
            visibility = if (challenge) View.GONE else View.VISIBLE
            isEnabled = !busy
        }
        screen.findViewById<View>(R.id.totpFields).visibility =
            if (challenge) View.VISIBLE else View.GONE
        screen.findViewById<EditText>(R.id.etTotpCode).isEnabled = !busy
        screen.findViewById<Spinner>(R.id.totpFactor).apply {
            // The factor chooser is only shown when more than one TOTP factor is enrolled.
            visibility = if ((resolver?.hints
                    ?.count { it.factorId == TotpMultiFactorGenerator.FACTOR_ID } ?: 0) > 1) {
                View.VISIBLE
            } else {
                View.GONE
            }
            isEnabled = !busy
        }
        screen.findViewById<Button>(R.id.btnCancelTotp).apply {
            visibility = if (challenge) View.VISIBLE else View.GONE
            isEnabled = !busy
        }
        screen.findViewById<Button>(R.id.btnLogin).apply {
            isEnabled = !busy
            // busy outranks the challenge, so a running verification reads "Verifying..." in
            // either stage.
            text = when {
                busy -> "Verifying..."
                challenge -> "Verify code"
                else -> getString(R.string.login)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Brings widgets in line with state that changed while the fragment was not resumed.
        render()
    }

    override fun onDestroyView() {
        // A recreated view starts at the email stage and unlocked, and late callbacks for the old
        // view are discarded by their view checks.
        resolver = null
        busy = false
        super.onDestroyView()
    }
}
