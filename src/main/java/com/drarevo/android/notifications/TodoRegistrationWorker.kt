/*
 * Registers this device's Firebase installation ID for push under the signed-in user in Firestore,
 * or deletes that record when push is turned off. It first checks the stored binding against the
 * current Firebase user. It then reads the ID token's claims for a TOTP second factor, an auth
 * time and a password deadline, ensures messaging registration, and writes the device document in
 * a transaction only when its fields changed. Failures retry only while the binding is unchanged.
 */
package com.drarevo.android.notifications

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

class TodoRegistrationWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    override fun doWork(): Result {
        // A missing binding or user ends as success, so the job is not retried.
        val saved = SalesPush.binding(applicationContext) ?: return Result.success()
        val user = FirebaseAuth.getInstance().currentUser ?: return Result.success()
        // The user and sign-in time must match the binding and its password deadline must lie
        // ahead; otherwise nothing is written.
        if (user.uid != saved.uid || user.metadata?.lastSignInTimestamp != saved.signedInAt ||
            saved.passwordValidUntil <= System.currentTimeMillis()
        ) {
            return Result.success()
        }
        return try {
            // Each await throws after 30 seconds, which falls to the catch blocks below.
            val fid = Tasks.await(FirebaseInstallations.getInstance().id, 30, TimeUnit.SECONDS)
            val document = FirebaseFirestore.getInstance()
                .collection("users").document(saved.uid)
                .collection("todoDevices").document(fid)
            if (!TodoPush.enabled(applicationContext)) {
                Tasks.await(document.delete(), 30, TimeUnit.SECONDS)
                return Result.success()
            }
            val result = Tasks.await(user.getIdToken(false), 30, TimeUnit.SECONDS)
            val firebase = result.claims["firebase"] as? Map<*, *>
            if (firebase?.get("sign_in_second_factor") != "totp") return Result.success()
            val authTime = (result.claims["auth_time"] as? Number)?.toLong() ?: return Result.success()
            val deadline = (result.claims["passwordValidUntil"] as? Number)?.toLong()
                ?: return Result.success()
            // The claim is in seconds, so 1700000000 is compared as 1700000000000 ms.
            if (deadline * 1_000L <= System.currentTimeMillis()) return Result.success()
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            if (SalesPush.registeredFid(applicationContext) != fid) {
                Tasks.await(FirebaseMessaging.getInstance().register(), 30, TimeUnit.SECONDS)
            }
            TodoPush.registered(applicationContext, fid)
            Tasks.await(FirebaseFirestore.getInstance().runTransaction {
                val current = it.get(document)
                // Re-checked inside the transaction so a sign-out or toggle during the earlier
                // awaits writes nothing.
                if (SalesPush.binding(applicationContext) != saved ||
                    FirebaseAuth.getInstance().currentUser?.uid != saved.uid ||
                    !TodoPush.enabled(applicationContext)
                ) return@runTransaction null
                // Unchanged fields skip the write, leaving updatedAt as it was.
                if (current.getString("companyId") == saved.companyId &&
                    current.getLong("authTime") == authTime &&
                    current.getLong("passwordValidUntil") == deadline
                ) return@runTransaction null
                it.set(document, mapOf(
                    "companyId" to saved.companyId,
                    "fid" to fid,
                    "platform" to "android",
                    "authTime" to authTime,
                    "passwordValidUntil" to deadline,
                    "activeSince" to (current.getTimestamp("activeSince") ?: FieldValue.serverTimestamp()),
                    "updatedAt" to FieldValue.serverTimestamp()
                ))
                null
            }, 45, TimeUnit.SECONDS)
            Result.success()
        } catch (e: InterruptedException) {
            // Restores the interrupt flag cleared by the exception.
            Thread.currentThread().interrupt()
            Result.retry()
        } catch (e: Exception) {
            if (SalesPush.binding(applicationContext) == saved) Result.retry() else Result.success()
        }
    }
}
