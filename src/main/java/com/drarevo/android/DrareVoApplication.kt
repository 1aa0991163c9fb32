package com.drarevo.android

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.MemoryCacheSettings
import com.drarevo.android.notifications.SalesPush

/** Verifies that every process uses the same DrareVo7 Firebase boundary. */
class DrareVoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Startup fails instead of running against a different Firebase project.
        check(FirebaseApp.getInstance().options.projectId == "drarevo7") {
            "Use the DrareVo7 Firebase configuration."
        }
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )
        // Firestore keeps its local cache in memory only.
        FirebaseFirestore.getInstance().firestoreSettings =
            FirebaseFirestoreSettings.Builder()
                .setLocalCacheSettings(
                    MemoryCacheSettings.newBuilder().build()
                ).build()
        // Drops the company session once it no longer matches the signed-in user.
        FirebaseAuth.getInstance().addAuthStateListener { authentication ->
            SalesPush.authChanged(this, authentication.currentUser)
            // Runs on every sign-in change; a session left from another user is cleared.
            if (!CompanySession.isCurrent()) {
                CompanySession.clear()
            }
        }
    }
}
