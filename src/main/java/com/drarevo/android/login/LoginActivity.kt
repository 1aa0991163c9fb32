/*
 * Routes the user from launch to a company session. It goes straight to the main screen when a
 * company session is current, starts company resolution when a Firebase user is signed in, and
 * otherwise shows the starting screen. Resolution runs in this order: an account security check, a
 * server read of the user's profile, and then one of two steps. It either enters a requested or
 * owned company, or pages through the user's company memberships and reads each company. Every
 * async callback checks the generation counter, the identity of the current company view and the
 * signed-in uid, so results from a replaced screen, a sign-out or another user are dropped.
 */
package com.drarevo.android.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Source
import com.drarevo.android.CompanySession
import com.drarevo.android.MainActivity
import com.drarevo.android.R
import com.drarevo.android.notifications.SalesPush

class LoginActivity : AppCompatActivity() {
    /**
     * Root view of the company screen now shown. Callbacks compare it by identity, so a recreated
     * screen makes older callbacks stale.
     */
    private var companyView: View? = null
    // Bumped on every screen change so callbacks from an older attempt are ignored.
    private var generation = 0
    /**
     * True while company work is in flight. While it is set, choice clicks are ignored, and
     * stopping the activity marks resolution for a restart.
     */
    private var loading = false
    /**
     * Expiry value returned by the security check and passed on to CompanySession.enter; it stays
     * 0 until a check succeeds.
     */
    private var passwordValidUntil = 0L
    /**
     * Last membership document of the previous page, used as the startAfter cursor; null means the
     * next query starts from the first membership.
     */
    private var after: DocumentSnapshot? = null
    /**
     * Readable companies gathered across pages. A repeated id overwrites its entry, and insertion
     * order keeps the buttons in the order they were loaded.
     */
    private val choices = LinkedHashMap<String, DocumentSnapshot>()
    /**
     * Set when the activity stops mid-load, so onResume restarts resolution instead of leaving a
     * callback that may have been ignored.
     */
    private var resumeCompany = false

    /**
     * Both getters look up the shared instance on each access rather than caching it.
     */
    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    /**
     * The starting fragment is added only on a fresh launch. On recreation the fragment manager
     * restores whichever fragment was showing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        if (CompanySession.isCurrent()) goToMainActivity()
        else if (auth.currentUser != null) resolveCompany()
        else if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, StartingFragment()).commit()
    }

    override fun onResume() {
        super.onResume()
        if (CompanySession.isCurrent()) goToMainActivity()
        else if (auth.currentUser != null && (resumeCompany || supportFragmentManager.findFragmentById(R.id.fragmentContainer) is LoginFragment)) {
            resumeCompany = false
            resolveCompany()
        }
    }

    override fun onStop() {
        // Records an interrupted load before the activity stops.
        if (loading) resumeCompany = true
        super.onStop()
    }

    fun showLoginFragment() {
        // Bumping generation makes every pending company callback return early; loading is cleared
        // because no company work continues.
        generation++; loading = false
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, LoginFragment()).commit()
    }

    fun resolveCompany() {
        if (auth.currentUser == null) { showLoginFragment(); return }
        // Clears any half-entered session and invalidates older callbacks before the company
        // screen replaces the current one. commitNow applies the replacement immediately instead
        // of queuing it.
        CompanySession.clear(); generation++; loading = true
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, CompanyFragment()).commitNow()
    }

    fun onCompanyViewCreated(screen: View) {
        companyView = screen
        val user = auth.currentUser ?: run { showLoginFragment(); return }
        // Snapshot of the generation; the security callbacks compare against it. For example, if a
        // logout moves generation from 3 to 4, a reply captured at 3 is ignored.
        val version = generation
        screen.findViewById<Button>(R.id.companyLogout).setOnClickListener {
            // The generation bump comes first, so callbacks still in flight for this user are
            // discarded before sign-out.
            generation++; CompanySession.clear(); SalesPush.clear(this); auth.signOut(); showLoginFragment()
        }
        screen.findViewById<Button>(R.id.companyRetry).setOnClickListener { resolveCompany() }
        // Uses the current generation because a later page belongs to the same attempt.
        screen.findViewById<Button>(R.id.companyLoadMore).setOnClickListener { loadCompanies(generation) }
        screen.findViewById<Button>(R.id.companySecurityWeb).setOnClickListener {
            try {
                // Falls back to a toast when no app can handle the view intent.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/mfa-required.html")))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "Open portal.example in your browser to configure account security.", Toast.LENGTH_LONG).show()
            }
        }
        screen.findViewById<Button>(R.id.companyResetPassword).setOnClickListener { button ->
            val email = auth.currentUser?.email ?: return@setOnClickListener
            button.isEnabled = false
            auth.sendPasswordResetEmail(email).addOnCompleteListener(this) { result ->
                if (companyView !== screen) return@addOnCompleteListener
                button.isEnabled = true
                Toast.makeText(
                    this,
                    if (result.isSuccessful) "Password change email sent. Open the link in your inbox, then log in again."
                    else "Email could not be sent. Check your connection and retry.",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
        // Every path out of this check ends in setBusy or showError, which turns the progress
        // indicator off again.
        setBusy(true)
        AccountSecurity.verify().addOnSuccessListener(this) { validUntil ->
            if (version != generation || companyView !== screen || auth.currentUser?.uid != user.uid) return@addOnSuccessListener
            passwordValidUntil = validUntil
            readAccountProfile(screen, version)
        }.addOnFailureListener(this) { error ->
            if (version != generation || companyView !== screen || auth.currentUser?.uid != user.uid) return@addOnFailureListener
            // Walks down the cause chain until it reaches the first AuthenticatorRequired or
            // PasswordExpired, or the root. A wrapper around PasswordExpired around an IO error
            // therefore stops at PasswordExpired.
            var cause: Throwable = error
            while (cause.cause != null && cause !is AccountSecurity.AuthenticatorRequired && cause !is AccountSecurity.PasswordExpired) {
                cause = cause.cause!!
            }
            when (cause) {
                is AccountSecurity.AuthenticatorRequired -> {
                    showError(cause.message ?: "")
                    screen.findViewById<Button>(R.id.companySecurityWeb).visibility = View.VISIBLE
                }
                is AccountSecurity.PasswordExpired -> {
                    showError(cause.message ?: "")
                    screen.findViewById<Button>(R.id.companyResetPassword).visibility = View.VISIBLE
                }
                else -> showError("Account security could not be checked. Check your connection and retry, or log out and log in again.")
            }
        }
    }

    private fun readAccountProfile(screen: View, version: Int) {
        val user = auth.currentUser ?: run { showLoginFragment(); return }
        // Source.SERVER forces a server read, so offline use fails here instead of returning
        // cached data.
        db.collection("users").document(user.uid).get(Source.SERVER).addOnSuccessListener(this) { profile ->
            if (version != generation || companyView !== screen || auth.currentUser?.uid != user.uid) return@addOnSuccessListener
            if (!profile.exists()) {
                showError("Open DrareVo7 on the web to create or join a company.")
                return@addOnSuccessListener
            }
            // Copies the auth email into the profile when they differ; the update's result is not
            // observed.
            if (profile.getString("email") != user.email && user.email != null) {
                db.collection("users").document(user.uid).update("email", user.email)
            }
            val requested = SalesPush.requestedCompany(this, intent, user.uid)
            val owned = profile.getString("ownedCompanyId")
            // A company requested through SalesPush wins over the owned company. Only when neither
            // exists does the list reset its cursor and choices and load from the first page.
            when {
                requested != null -> enterCompany(requested)
                !owned.isNullOrBlank() -> enterCompany(owned, ownerOnly = true)
                else -> { after = null; choices.clear(); loadCompanies(version) }
            }
        }.addOnFailureListener(this) { error ->
            if (version == generation && companyView === screen) showError(error.message ?: "Could not load your account.")
        }
    }

    /**
     * Only the view being tracked is cleared, so a late destroy from an older screen cannot null
     * out a newer one.
     */
    fun onCompanyViewDestroyed(screen: View) { if (companyView === screen) companyView = null }

    private fun loadCompanies(version: Int) {
        val screen = companyView ?: return
        val uid = auth.currentUser?.uid ?: return
        setBusy(true)
        // Memberships are read in pages of 50, ordered by document id, so the startAfter cursor is
        // stable.
        var query = db.collection("users").document(uid).collection("companies").orderBy(FieldPath.documentId()).limit(50)
        after?.let { query = query.startAfter(it) }
        query.get(Source.SERVER).addOnSuccessListener(this) { page ->
            if (version != generation || companyView !== screen || auth.currentUser?.uid != uid) return@addOnSuccessListener
            // Companies that are gone, being deleted or no longer readable resolve to null.
            val reads = page.documents.map { member ->
                db.collection("companies").document(member.id).get(Source.SERVER).continueWith { result ->
                    if (result.isSuccessful) result.result!!.takeIf { it.exists() && it.getBoolean("deleting") != true }
                    else if ((result.exception as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) null
                    else throw result.exception ?: IllegalStateException("Could not load a company.")
                }
            }
            // whenAllSuccess fails the whole page if any single read threw; permission-denied and
            // missing companies arrive as nulls and are filtered out below.
            Tasks.whenAllSuccess<DocumentSnapshot?>(reads).addOnSuccessListener(this) { companies ->
                if (version != generation || companyView !== screen || auth.currentUser?.uid != uid) return@addOnSuccessListener
                companies.filterIsInstance<DocumentSnapshot>().forEach { company -> choices[company.id] = company }
                // The cursor advances past every membership on the page, including ones that
                // resolved to null.
                after = page.documents.lastOrNull()
                // A full page is taken to mean more may exist. With exactly 50 memberships, the
                // next load returns an empty page and hides the button.
                val hasMore = page.size() == 50
                setBusy(false)
                screen.findViewById<Button>(R.id.companyLoadMore).visibility = if (hasMore) View.VISIBLE else View.GONE
                val list = screen.findViewById<LinearLayout>(R.id.companyChoices)
                // The list is rebuilt from all accumulated choices, not just the new page.
                list.removeAllViews()
                choices.values.forEach { company ->
                    val button = layoutInflater.inflate(R.layout.company_choice, list, false) as Button
                    button.text = company.getString("name") ?: "DrareVo"
                    button.setOnClickListener { if (!loading) enterCompany(company.id) }
                    list.addView(button)
                }
                screen.findViewById<TextView>(R.id.companyStatus).apply {
                    text = if (choices.isEmpty()) "No available company. Open DrareVo7 on the web to create or join one."
                    else "Choose company"
                    visibility = View.VISIBLE
                }
                // Entry is automatic only when the last page has been read and exactly one company
                // remains. For example, 3 memberships with 2 deleted companies leave 1 choice and
                // enter it.
                if (!hasMore && choices.size == 1) enterCompany(choices.keys.first())
                else if (!hasMore && choices.isEmpty()) findViewById<Button>(R.id.companyRetry).visibility = View.VISIBLE
            }.addOnFailureListener(this) { error ->
                if (version == generation && companyView === screen) showError(error.message ?: "Could not load companies.")
            }
        }.addOnFailureListener(this) { error ->
            if (version == generation && companyView === screen) showError(error.message ?: "Could not load companies.")
        }
    }

    private fun enterCompany(id: String, ownerOnly: Boolean = false) {
        val screen = companyView ?: return
        val version = generation
        setBusy(true)
        // choices[id] is null when a requested or owned company was never listed.
        CompanySession.enter(id, passwordValidUntil, choices[id], ownerOnly)
            .addOnSuccessListener(this) {
                if (version == generation && companyView === screen) goToMainActivity()
            }.addOnFailureListener(this) { error ->
                if (version != generation || companyView !== screen) return@addOnFailureListener
                var cause: Throwable = error
                // Unlike the security check, this walks to the root cause.
                while (cause.cause != null) cause = cause.cause!!
                // The notification target is dropped only when it is the company that failed and
                // the root cause is an IllegalStateException or a permission denial; otherwise the
                // error is shown.
                if (
                    SalesPush.requestedCompany(this, intent, auth.currentUser?.uid.orEmpty()) == id &&
                        (cause is IllegalStateException || (cause is FirebaseFirestoreException && cause.code == FirebaseFirestoreException.Code.PERMISSION_DENIED))
                ) {
                    // The notification points at a company that can't be entered; drop it and choose again.
                    intent.removeExtra(SalesPush.OPEN)
                    SalesPush.clear(this)
                    resolveCompany()
                } else {
                    showError(cause.message ?: "Could not enter company.")
                }
            }
    }

    private fun setBusy(busy: Boolean) {
        // loading is updated even with no screen, so onStop and the click guard still see it.
        loading = busy
        val screen = companyView ?: return
        screen.findViewById<ProgressBar>(R.id.companyProgress)?.visibility = if (busy) View.VISIBLE else View.GONE
        // Retry is hidden on every call; only showError and an empty final list show it again.
        screen.findViewById<Button>(R.id.companyRetry)?.visibility = View.GONE
        screen.findViewById<Button>(R.id.companyLoadMore)?.isEnabled = !busy
        val list = screen.findViewById<LinearLayout>(R.id.companyChoices)
        // Choice buttons are disabled while busy, alongside the click guard.
        for (index in 0 until (list?.childCount ?: 0)) list.getChildAt(index).isEnabled = !busy
    }

    private fun showError(message: String) {
        val screen = companyView ?: return
        setBusy(false)
        screen.findViewById<TextView>(R.id.companyStatus).apply { text = message; visibility = View.VISIBLE }
        screen.findViewById<Button>(R.id.companyRetry).visibility = View.VISIBLE
    }

    fun goToMainActivity() {
        // Carries any notification destination into the main activity, and clears the task so back
        // does not return to login.
        startActivity(SalesPush.copyDestination(intent, Intent(this, MainActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }
}
