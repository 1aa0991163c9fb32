package com.drarevo.android

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.drarevo.android.login.AccountSecurity
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.auth.totpCode
import com.google.firebase.firestore.FirebaseFirestore
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val OWNER = "owner@drarevo.test"
const val OWNER_PASSWORD = "Owner-Pass-2026!"
const val OWNER_SECRET = "JBSWY3DPEHPK3PXP"

/**
 * Base of the tests: the app under Robolectric with its content providers, the stand-ins' sample
 * data fresh for each test, and waits that let the main looper and background threads run.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    @After
    fun resetProcess() {
        CompanySession.clear()
        FirebaseFirestore.reset()
        FirebaseAuth.reset()
        // A new process starts with none of these; Robolectric keeps statics between tests.
        FirebaseApp.clearInstancesForTest()
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // androidx.startup remembers its initializers, so the next test's provider would skip WorkManager's.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // ML Kit's provider refuses to start twice; its instance is its one static of its own type.
        MlKitContext::class.java.declaredFields.single { it.type == MlKitContext::class.java }.apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (and lets background threads post) until [condition] holds. */
    fun until(message: String = "condition", condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("Not reached: $message")
    }

    fun <T> await(task: Task<T>): T {
        until("task completion") { task.isComplete }
        return task.result
    }

    /** Signs in through the Auth stand-in, answering the TOTP step with the secret's current code. */
    fun signIn(email: String = OWNER, password: String = OWNER_PASSWORD, secret: String = OWNER_SECRET) {
        val attempt = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        until { attempt.isComplete }
        val resolver = (attempt.exception as? FirebaseAuthMultiFactorException)?.resolver ?: return
        await(resolver.resolveSignIn(TotpMultiFactorGenerator.getAssertionForSignIn(resolver.hints[0].uid, totpCode(secret))))
    }

    /** Signs in and enters the sample company as the app does after company resolution. */
    fun enterCompany(email: String = OWNER, password: String = OWNER_PASSWORD, secret: String = OWNER_SECRET): CompanyContext {
        signIn(email, password, secret)
        return await(CompanySession.enter("c-demo", await(AccountSecurity.verify())))
    }
}
