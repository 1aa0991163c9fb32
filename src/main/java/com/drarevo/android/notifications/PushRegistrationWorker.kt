/*
 * A background job keeps this device's Firestore push record under users/{uid}/pushDevices in line
 * with the saved binding. It stops quietly unless the current Firebase user still has the saved
 * uid and sign-in time and the saved password expiry is in the future. If push is turned off in
 * the app or in system settings, it deletes the device document. Otherwise it checks the ID
 * token's TOTP second factor and password-expiry claim, registers messaging when the installation
 * id changed, and then writes the record in a transaction. The binding is read again between
 * steps, so a sign-out or account switch during the run stops the write.
 */
package com.drarevo.android.notifications

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Transaction
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

class PushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        // With no saved binding or no signed-in user there is nothing to register, and returning
        // success stops WorkManager from retrying.
        val saved = SalesPush.binding(applicationContext) ?: return Result.success()
        val user = FirebaseAuth.getInstance().currentUser ?: return Result.success()
        val metadata = user.metadata
        // A sign-in time that differs from the saved one means this binding belongs to an earlier
        // session and must not be used.
        if (
            user.uid != saved.uid ||
            metadata == null ||
            metadata.lastSignInTimestamp != saved.signedInAt ||
            saved.passwordValidUntil <= System.currentTimeMillis()
        ) return Result.success()

        return try {
            val devices = FirebaseFirestore.getInstance()
                .collection("users")
                .document(saved.uid)
                .collection("pushDevices")
            val device = devices.document(SalesPush.deviceId(applicationContext))

            if (
                !SalesPush.enabled(applicationContext, saved.uid, saved.companyId) ||
                !SalesPush.systemEnabled(applicationContext)
            ) {
                Tasks.await(device.delete(), 30, TimeUnit.SECONDS)
                return Result.success()
            }

            val credential = Tasks.await(user.getIdToken(false), 30, TimeUnit.SECONDS)
            val firebase = credential.claims["firebase"] as? Map<*, *>
            val tokenAuthTime = (credential.claims["auth_time"] as? Number)?.toLong()
            val passwordValidUntil = (credential.claims["passwordValidUntil"] as? Number)?.toLong()
            // The passwordValidUntil claim is multiplied by 1000 before it is compared with
            // milliseconds, so it is read as seconds.
            if (
                firebase?.get("sign_in_second_factor") != "totp" ||
                tokenAuthTime == null ||
                passwordValidUntil == null ||
                passwordValidUntil * 1000 <= System.currentTimeMillis()
            ) return Result.success()

            val messaging = FirebaseMessaging.getInstance()
            messaging.isAutoInitEnabled = true
            val fid = Tasks.await(FirebaseInstallations.getInstance().id, 30, TimeUnit.SECONDS)
            // Registration runs only when the stored fid differs from the current installation id,
            // not on every run.
            if (
                SalesPush.registeredFid(applicationContext) != fid
            ) {
                Tasks.await(messaging.register(), 30, TimeUnit.SECONDS)
            }
            // The awaits above can block for up to 30 seconds each, and the binding or setting may
            // change meanwhile, so both are checked again.
            if (
                SalesPush.binding(applicationContext) != saved ||
                !SalesPush.enabled(applicationContext, saved.uid, saved.companyId)
            ) return Result.success()
            Tasks.await(
                FirebaseFirestore.getInstance().runTransaction(Transaction.Function {
                    val existing = it.get(device)
                    // These are checked once more inside the transaction, because Firestore may
                    // re-run this function after a conflict.
                    if (
                        SalesPush.binding(applicationContext) != saved ||
                        FirebaseAuth.getInstance().currentUser?.uid != saved.uid ||
                        !SalesPush.enabled(applicationContext, saved.uid, saved.companyId)
                    ) return@Function null
                    // When every stored field already matches, nothing is written, so updatedAt
                    // moves only on a real change.
                    if (
                        existing.getString("companyId") == saved.companyId &&
                        existing.getString("fid") == fid &&
                        existing.getLong("authTime") == tokenAuthTime &&
                        existing.getLong("passwordValidUntil") == passwordValidUntil
                    ) return@Function null
                    // activeSince is kept only if the existing document is for the same company; a
                    // company change starts it again at server time.
                    val firstActiveAt =
                        existing.takeIf { it.getString("companyId") == saved.companyId }
                            ?.getTimestamp("activeSince")
                    it.set(device, mapOf(
                        "companyId" to saved.companyId,
                        "fid" to fid,
                        "authTime" to tokenAuthTime,
                        "passwordValidUntil" to passwordValidUntil,
                        "activeSince" to (firstActiveAt ?: FieldValue.serverTimestamp()),
                        "updatedAt" to FieldValue.serverTimestamp(),
                    ))
                    null
                }),
                45, TimeUnit.SECONDS,
            )
            Result.success()
        } catch (e: InterruptedException) {
            // The interrupt flag is restored before the job asks to be retried.
            Thread.currentThread().interrupt()
            Result.retry()
        } catch (e: Exception) {
            // A failure is retried only while the same binding is still saved; after a sign-out or
            // switch the job simply ends.
            if (SalesPush.binding(applicationContext) == saved) Result.retry() else Result.success()
        }
    }
}
