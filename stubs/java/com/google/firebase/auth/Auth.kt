// Stand-in for Firebase Auth: email/password sign-in with TOTP second factors, for running the app without the service.
//
// Accounts come from the "accounts" array of the Firestore stand-in's JSON (see Firestore.kt):
// {"uid", "email", "password", "passwordSetAt": {"__timestamp": ...},
//  "factors": [{"uid", "displayName", "secret": base32 TOTP key}]}.
// A TOTP code is RFC 6238 (HMAC-SHA1, 30 s steps, 6 digits); the adjacent steps are accepted too.
// ID token claims: auth_time (seconds), firebase.sign_in_second_factor ("totp" after the code step, as a
// nested map) and passwordValidUntil (seconds) once renewPasswordAccess has set it for the account.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import com.google.firebase.firestore.StandInData
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

internal class Account(json: JSONObject) {
    val uid: String = json.getString("uid")
    val email: String = json.getString("email")
    val password: String = json.getString("password")
    val passwordSetAt = (StandInData.value(json.get("passwordSetAt")) as Timestamp).toDate().time
    val factors = json.optJSONArray("factors")?.let { a -> List(a.length()) { MultiFactorInfo(a.getJSONObject(it)) } }.orEmpty()
    /** The passwordValidUntil custom claim, in seconds; set by renewPasswordAccess. */
    @Volatile var passwordValidUntil: Long? = null
}

class FirebaseAuth private constructor() {
    private val accounts = StandInData.load().getJSONArray("accounts").let { a -> List(a.length()) { Account(a.getJSONObject(it)) } }
    private val listeners = java.util.concurrent.CopyOnWriteArrayList<(FirebaseAuth) -> Unit>()

    @Volatile var currentUser: FirebaseUser? = null
        private set

    /** Called on the main looper now and after every sign-in and sign-out. */
    fun addAuthStateListener(listener: (FirebaseAuth) -> Unit) {
        listeners += listener
        Handler(Looper.getMainLooper()).post { listener(this) }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> {
        val account = accounts.find { it.email.equals(email, ignoreCase = true) && it.password == password }
            ?: return Tasks.forException(FirebaseAuthException("The email address or password is wrong."))
        return if (account.factors.isEmpty()) signIn(account, null)
        else Tasks.forException(FirebaseAuthMultiFactorException(MultiFactorResolver(account)))
    }

    fun signOut() { if (currentUser != null) change(null) }

    /** Succeeds without sending anything, as the service does for any address. */
    fun sendPasswordResetEmail(email: String): Task<Void?> = Tasks.forResult(null)

    internal fun signIn(account: Account, secondFactor: String?): Task<FirebaseUser> =
        Tasks.forResult(FirebaseUser(account, System.currentTimeMillis(), secondFactor).also(::change))

    private fun change(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { Handler(Looper.getMainLooper()).post { it(this) } }
    }

    companion object {
        private var instance: FirebaseAuth? = null

        @JvmStatic @Synchronized fun getInstance() = instance ?: FirebaseAuth().also { instance = it }

        /** For tests and runs (e.g. in @After): signed out, claims and listeners dropped, accounts read again from the JSON. */
        @JvmStatic @Synchronized fun reset() { instance = null }
    }
}

class FirebaseUser internal constructor(internal val account: Account, private val signedInAt: Long, private val secondFactor: String?) {
    val uid get() = account.uid
    val email: String? get() = account.email
    val metadata: FirebaseUserMetadata? = FirebaseUserMetadata(signedInAt)
    private var token = mint()

    /** The token minted at sign-in, or a new one (with the account's current claims) when forced. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        if (forceRefresh) token = mint()
        return Tasks.forResult(token)
    }

    private fun mint() = GetTokenResult(buildMap {
        put("auth_time", signedInAt / 1000)
        put("firebase", listOfNotNull(secondFactor?.let { "sign_in_second_factor" to it }).toMap())
        account.passwordValidUntil?.let { put("passwordValidUntil", it) }
    })
}

class FirebaseUserMetadata internal constructor(val lastSignInTimestamp: Long)

class GetTokenResult internal constructor(val claims: Map<String, Any>) {
    val signInSecondFactor get() = (claims["firebase"] as? Map<*, *>)?.get("sign_in_second_factor") as String?
}

open class FirebaseAuthException internal constructor(message: String) : FirebaseException(message)

class FirebaseAuthMultiFactorException internal constructor(val resolver: MultiFactorResolver) :
    FirebaseAuthException("A second factor is needed to finish signing in.")

class MultiFactorInfo internal constructor(json: JSONObject) {
    val uid: String = json.getString("uid")
    val displayName: String? = json.optString("displayName").ifEmpty { null }
    val factorId = TotpMultiFactorGenerator.FACTOR_ID
    internal val secret: String = json.getString("secret")
}

class MultiFactorResolver internal constructor(private val account: Account) {
    val hints get() = account.factors

    fun resolveSignIn(assertion: MultiFactorAssertion): Task<FirebaseUser> {
        val factor = account.factors.find { it.uid == assertion.factorUid }
        val step = System.currentTimeMillis() / 30_000
        return if (factor != null && (step - 1..step + 1).any { totpCode(factor.secret, it * 30_000) == assertion.code })
            FirebaseAuth.getInstance().signIn(account, TotpMultiFactorGenerator.FACTOR_ID)
        else Tasks.forException(FirebaseAuthException("The verification code is invalid."))
    }
}

class MultiFactorAssertion internal constructor(internal val factorUid: String, internal val code: String)

object TotpMultiFactorGenerator {
    const val FACTOR_ID = "totp"

    @JvmStatic fun getAssertionForSignIn(enrollmentId: String, oneTimePassword: String) = MultiFactorAssertion(enrollmentId, oneTimePassword)
}

/** The RFC 6238 code of a base32 [secret] at [timeMillis]; used by the check above, and by tests to sign in. */
fun totpCode(secret: String, timeMillis: Long = System.currentTimeMillis()): String {
    var bits = 0
    var buffer = 0
    val key = secret.uppercase().mapNotNull { c ->
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).takeIf { it >= 0 }?.let {
            buffer = buffer shl 5 or it
            bits += 5
            if (bits >= 8) { bits -= 8; (buffer shr bits and 0xff).toByte() } else null
        }
    }.toByteArray()
    val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        .doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30_000).array())
    val offset = hash.last().toInt() and 0xf
    return ((ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000).toString().padStart(6, '0')
}
