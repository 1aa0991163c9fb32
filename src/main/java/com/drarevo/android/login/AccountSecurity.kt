/*
 * Resolves, as an async Task, the epoch-millisecond time until which the signed-in user's password
 * access stays valid. It reads the cached ID token first and returns that time when it lies in the
 * future. Otherwise a callable is asked to renew access, and the token is then force-refreshed and
 * read again.
 */
package com.drarevo.android.login

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.functions.FirebaseFunctions
import java.util.concurrent.TimeUnit

object AccountSecurity {
    class PasswordExpired : Exception("Your password has expired after 365 days. Use the email link to set a new password with at least 12 characters, uppercase, lowercase, a number and a special character. Then log in again.")
    class AuthenticatorRequired : Exception("Sign out and log in with your authenticator code. If not configured yet, set it up on DrareVo web first.")

    fun verify(): Task<Long> {
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser ?: return Tasks.forException(IllegalStateException("Log in again."))
        return user.getIdToken(false).continueWithTask { tokenTask ->
            tokenTask.exception?.let { throw it }
            // deadline throws when the user has changed or the second factor is not TOTP, which
            // fails the whole chain. A missing or invalid claim yields 0, which forces renewal.
            val deadline = deadline(auth, user, tokenTask.result)
            if (deadline > System.currentTimeMillis()) return@continueWithTask Tasks.forResult(deadline)
            val callable = FirebaseFunctions.getInstance("europe-west1").getHttpsCallable("renewPasswordAccess")
            callable.setTimeout(30L, TimeUnit.SECONDS)
            callable.call(emptyMap<String, Any>()).continueWithTask { callTask ->
                callTask.exception?.let { throw it }
                // The call can finish after a sign-out or account switch, so the user is compared
                // again before the result is used.
                if (auth.currentUser?.uid != user.uid) throw IllegalStateException("Your account has changed. Log in again.")
                val data = callTask.result.data as? Map<*, *>
                if (data == null) throw IllegalStateException("Password expiry could not be checked. Retry.")
                // Only an explicit false means expired; a missing or non-boolean value is treated
                // as a retryable failure.
                if (data["allowed"] == false) throw PasswordExpired()
                if (data["allowed"] != true) throw IllegalStateException("Password expiry could not be checked. Retry.")
                // The forced refresh picks up the renewed claim. A deadline that is still past
                // fails instead of triggering another renewal.
                user.getIdToken(true).continueWith { refreshTask ->
                    refreshTask.exception?.let { throw it }
                    deadline(auth, user, refreshTask.result).takeIf { it > System.currentTimeMillis() }
                        ?: throw IllegalStateException("Password expiry could not be refreshed. Retry.")
                }
            }
        }
    }

    private fun deadline(auth: FirebaseAuth, user: FirebaseUser, result: GetTokenResult): Long {
        if (auth.currentUser?.uid != user.uid) throw IllegalStateException("Your account has changed. Log in again.")
        if (result.signInSecondFactor != "totp") throw AuthenticatorRequired()
        // The claim holds seconds; it becomes milliseconds only if the result fits in a Long.
        return (result.claims["passwordValidUntil"] as? Number)?.toDouble()?.let {
            // For example, a claim of 1.7E9 seconds gives 1.7E12 ms, while NaN, infinity, zero or
            // a negative value gives 0.
            if (it.isFinite() && it > 0.0 && it < 9.223372036854776E15) (it * 1000.0).toLong() else 0L
        } ?: 0L
    }
}
