package com.drarevo.android

import com.drarevo.android.login.AccountSecurity
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.auth.totpCode
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest : AppTest() {
    private val unavailable = "This company is unavailable or your membership has changed."

    private fun context(role: String, permissions: Map<*, *>? = null, readAccess: List<*> = emptyList<Any>()) =
        CompanyContext("u", 1L, 2L, "c", "C", role, permissions, readAccess)

    /** The failure message of [task], once complete. */
    private fun failure(task: Task<*>): String? {
        until("task completion") { task.isComplete }
        return task.exception?.message
    }

    /** A new sign-in of [email], done at once in the stand-in, without running the main looper. */
    private fun signInNow(email: String, password: String, secret: String) {
        Thread.sleep(5) // a later sign-in timestamp
        val attempt = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
        val resolver = (attempt.exception as FirebaseAuthMultiFactorException).resolver
        resolver.resolveSignIn(TotpMultiFactorGenerator.getAssertionForSignIn(resolver.hints[0].uid, totpCode(secret)))
    }

    // Rule: CompanyContext. Owners may do all, unknown roles nothing; without permissions admins
    // may do all and members only read; with permissions only an explicit true grants, and
    // readAccess decides reading.
    @Test
    fun companyContext_rolesPermissionsAndReadAccess() {
        val owner = context("owner", emptyMap<String, Any>())
        assertTrue(owner.canUse("cards", "write") && owner.canRead("sales") && owner.canAdjust())
        val stranger = context("viewer")
        assertFalse(stranger.canUse("cards") || stranger.canRead("products"))

        val admin = context("admin")
        assertTrue(admin.canUse("cards", "write") && admin.canRead("sales") && admin.canAdjust())
        val member = context("member")
        assertTrue(member.canUse("cards") && member.canRead("sales"))
        assertFalse(member.canUse("cards", "write") || member.canAdjust())

        val limited = context(
            "member",
            mapOf("cards" to mapOf("read" to true, "write" to "yes"), "tags" to true, "adjustments" to mapOf("write" to true)),
            listOf("products")
        )
        assertTrue(limited.canUse("cards") && limited.canAdjust() && limited.canRead("products"))
        assertFalse(limited.canUse("cards", "write") || limited.canUse("tags") || limited.canUse("sales") || limited.canRead("tags"))
        val lockedAdmin = context("admin", emptyMap<String, Any>(), listOf("products"))
        assertFalse(lockedAdmin.canUse("cards") || lockedAdmin.canAdjust())
        assertTrue(lockedAdmin.canRead("products") && !lockedAdmin.canRead("tags"))
    }

    // Rule: CompanySession.enter maps the member document, and refuses a deleted company, a lost
    // membership, ownerOnly for a non-owner and a login changed meanwhile, keeping the previous context.
    @Test
    fun enter_mapsMemberAndRefusesWhatNoLongerHolds() {
        signIn("member@drarevo.test", "Member-Pass-2026!", "KRSXG5CTMVRXEZLU")
        val deadline = await(AccountSecurity.verify())
        val entered = await(CompanySession.enter("c-demo", deadline))
        assertEquals("member", entered.role)
        assertEquals(mapOf("read" to true, "write" to true), entered.permissions?.get("products-list"))
        assertTrue("invoices" in entered.readAccess && "sales" !in entered.readAccess)

        assertEquals(unavailable, failure(CompanySession.enter("c-demo", deadline, ownerOnly = true)))
        val company = FirebaseFirestore.getInstance().collection("companies").document("c-demo")
        await(company.update("deleting", true))
        assertEquals(unavailable, failure(CompanySession.enter("c-demo", deadline)))
        await(company.update("deleting", false))
        val membership = company.collection("members").document("u-member")
        await(membership.update("role", "former"))
        assertEquals(unavailable, failure(CompanySession.enter("c-demo", deadline)))
        assertSame(entered, CompanySession.current)

        // A permissions field that is not a map denies every action.
        await(membership.update("role", "member"))
        await(membership.update("permissions", "all"))
        assertEquals(emptyMap<String, Any>(), await(CompanySession.enter("c-demo", deadline)).permissions)

        val pending = CompanySession.enter("c-demo", deadline)
        signInNow("member@drarevo.test", "Member-Pass-2026!", "KRSXG5CTMVRXEZLU")
        assertEquals("Your login has changed. Log in again.", failure(pending))

        await(membership.delete())
        assertNotNull(failure(CompanySession.enter("c-demo", deadline)))
    }

    // Rule: AccountSecurity.verify. The claim in seconds gives the deadline in ms; a cached future
    // deadline skips renewPasswordAccess; a missing, past or overflowing claim is renewed.
    @Test
    fun accountSecurity_deadlineFromClaimRenewedUnlessCachedInFuture() {
        signIn()
        val user = FirebaseAuth.getInstance().currentUser!!
        // The sign-in token has no claim yet: renewPasswordAccess sets it, and the refreshed token gives it.
        val deadline = await(AccountSecurity.verify())
        val token = await(user.getIdToken(false))
        assertEquals((token.claims["passwordValidUntil"] as Number).toLong() * 1000, deadline)
        assertTrue(deadline > System.currentTimeMillis())
        // No renewal means no forced refresh: the cached token stays.
        assertEquals(deadline, await(AccountSecurity.verify()))
        assertSame(token, await(user.getIdToken(false)))

        for (claim in listOf(System.currentTimeMillis() / 1000 - 60, Long.MAX_VALUE)) {
            user.account.passwordValidUntil = claim
            signInNow(OWNER, OWNER_PASSWORD, OWNER_SECRET) // its token carries the claim
            assertEquals(deadline, await(AccountSecurity.verify()))
        }

        val pending = AccountSecurity.verify()
        FirebaseAuth.getInstance().signOut()
        assertEquals("Your account has changed. Log in again.", failure(pending))
        assertEquals("Log in again.", failure(AccountSecurity.verify()))
    }

    // Rule: CompanySession.isCurrent holds only for the very context entered, for the same login
    // and before the deadline; the sign-in listener then drops the session.
    @Test
    fun isCurrent_identityLoginAndDeadline() {
        val first = enterCompany()
        assertTrue(CompanySession.isCurrent(first))
        assertFalse(CompanySession.isCurrent(first.copy()))

        val expired = await(CompanySession.enter("c-demo", System.currentTimeMillis() - 1))
        assertFalse(CompanySession.isCurrent(expired))
        assertThrows(IllegalStateException::class.java) { CompanySession.require() }

        val again = await(CompanySession.enter("c-demo", first.passwordValidUntil))
        assertTrue(CompanySession.isCurrent())
        assertFalse(CompanySession.isCurrent(first))
        signInNow(OWNER, OWNER_PASSWORD, OWNER_SECRET)
        assertFalse(CompanySession.isCurrent(again))
        until("session dropped by the sign-in listener") { CompanySession.current == null }
    }
}
