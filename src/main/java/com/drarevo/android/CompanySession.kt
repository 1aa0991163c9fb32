/*
 * Holds one process-wide company context and judges whether it still matches the signed-in
 * Firebase user. enter reads the company and the caller's member document from the server,
 * rechecks that the login did not change meanwhile, validates the role, then replaces the context.
 * isCurrent and require gate later use by comparing identity, uid, password expiry and login
 * timestamp. clear drops the context and also clears Catalog.
 */
package com.drarevo.android

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source

// Keeps the active company context. Every entry is bound to the exact login timestamp.
object CompanySession {
    /**
     * Only enter sets this and only clear resets it, so a stale value can linger; read it through
     * isCurrent or require.
     */
    var current: CompanyContext? = null
        private set

    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()

    // Whether a context still describes this exact, unexpired Firebase login.
    fun isCurrent(context: CompanyContext? = current): Boolean {
        val user = auth.currentUser ?: return false
        // The check below compares by reference, so even an equal copy of the stored context
        // fails.
        val active = current
        return context != null &&
            context === active &&
            context.uid == user.uid &&
            context.passwordValidUntil > System.currentTimeMillis() &&
            context.signedInAt == (user.metadata?.lastSignInTimestamp ?: 0L)
    }

    // Throws unless the current context still describes this exact login session.
    fun require(): CompanyContext {
        check(isCurrent()) { "Log in again to select your company." }
        // Safe to assert because isCurrent returns false when current is null.
        return current!!
    }

    fun clear() {
        current = null
        Catalog.clear()
    }

    // Verifies membership (and the company, unless already known) from the server, then caches the context.
    fun enter(
        id: String,
        passwordValidUntil: Long,
        knownCompany: DocumentSnapshot? = null,
        ownerOnly: Boolean = false
    ): Task<CompanyContext> {
        val user = auth.currentUser
            ?: return Tasks.forException(IllegalStateException("Log in again."))
        // A missing timestamp becomes 0, the same default isCurrent uses.
        val signedInAt = user.metadata?.lastSignInTimestamp ?: 0L
        val companyReference = db.collection("companies").document(id)

        // Both reads start together; Source.SERVER avoids cached, possibly stale membership.
        val companyTask: Task<DocumentSnapshot> = knownCompany?.let {
            Tasks.forResult(it)
        } ?: companyReference.get(Source.SERVER)
        val memberTask = companyReference.collection("members").document(user.uid)
            .get(Source.SERVER)

        // If either read fails, task.result throws and the returned task fails; results keep the
        // order passed in.
        return Tasks.whenAllSuccess<Any>(companyTask, memberTask).continueWith { task ->
            val results = task.result
            val company = results[0] as DocumentSnapshot
            val member = results[1] as DocumentSnapshot
            val activeUser = auth.currentUser
            // Rejects a sign-out or different sign-in that happened while the reads ran.
            check(
                activeUser?.uid == user.uid &&
                    activeUser?.metadata?.lastSignInTimestamp == signedInAt
            ) { "Your login has changed. Log in again." }
            val role = member.getString("role").orEmpty()
            // A missing role becomes "" and fails here; with ownerOnly an admin is also rejected.
            check(
                company.exists() && company.getBoolean("deleting") != true &&
                    member.exists() && role in listOf("owner", "admin", "member") &&
                    (!ownerOnly || role == "owner")
            ) { "This company is unavailable or your membership has changed." }

            // Reached only after all checks pass, so a failed enter leaves the previous context in
            // place.
            clear()
            // permissions is null only when the field is absent; a non-map value becomes empty,
            // which grants nothing in canUse.
            val entered = CompanyContext(
                uid = user.uid,
                signedInAt = signedInAt,
                passwordValidUntil = passwordValidUntil,
                id = id,
                name = company.getString("name") ?: "DrareVo",
                role = role,
                permissions = if (member.contains("permissions"))
                    member.get("permissions") as? Map<*, *> ?: emptyMap<String, Any?>()
                else null,
                readAccess = member.get("readAccess") as? List<*> ?: emptyList<Any?>()
            )
            current = entered
            entered
        }
    }
}
