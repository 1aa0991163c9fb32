/*
 * Decides whether this device shows sale notifications, and for which signed-in user and company.
 * It keeps in one private preferences file the bound user and company, per-binding opt-in flags,
 * the chosen sound, a device id and the markers of orders already shown. bind, setEnabled,
 * setSound and registered save state and then queue a unique PushRegistrationWorker job that needs
 * a network, while clear and authChanged remove the binding and this device's Firestore push
 * record. show handles each incoming data map: it checks the map against the binding, the Firebase
 * user and the notification settings, then posts a tagged notification whose tap intent
 * copyDestination and requestedCompany read back later. Most writers are synchronized on the
 * object and use commit, so reads later in the same call see the new values.
 */
package com.drarevo.android.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.drarevo.android.CompanyContext
import com.drarevo.android.MainActivity
import com.drarevo.android.R
import java.util.UUID

internal object SalesPush {
    /**
     * Intent extra keys that carry a tapped sale notification's user, company and open flag into
     * MainActivity.
     */
    const val USER = "sales_notification_uid"
    const val COMPANY = "sales_notification_company"
    const val OPEN = "open_sales_notification"
    const val SOUND_DEFAULT = "default"
    const val SOUND_DRAREVO = "drarevo"

    /**
     * Each sound choice has its own channel, because Android fixes a channel's sound once the
     * channel is created.
     */
    private const val DEFAULT_CHANNEL = "sales_orders"
    private const val DRAREVO_CHANNEL = "sales_orders_drarevo_v1"
    private const val WORK = "sales-push-registration"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("SalesPush", Context.MODE_PRIVATE)

    /**
     * With no stored flag for a user and company pair, that pair counts as enabled.
     */
    fun enabled(context: Context, uid: String, company: String) =
        prefs(context).getBoolean("enabled:$uid:$company", true)

    /**
     * The elvis returns leave the whole function, so there is a binding only when both uid and
     * company are stored; name falls back to "DrareVo" and the timestamps to 0.
     */
    fun binding(context: Context): PushBinding? {
        val values = prefs(context)
        return PushBinding(
            values.getString("uid", null) ?: return null,
            values.getString("company", null) ?: return null,
            values.getString("name", "DrareVo").orEmpty(),
            values.getLong("signedInAt", 0),
            values.getLong("passwordValidUntil", 0)
        )
    }

    @Synchronized
    fun deviceId(context: Context): String {
        val values = prefs(context)
        values.getString("deviceId", null)?.let { return it }
        val stored = UUID.randomUUID().toString()
        return if (values.edit().putString("deviceId", stored).commit()) stored
        else error("Could not save device identity.")
    }

    @Synchronized
    fun bind(context: Context, company: CompanyContext) {
        val old = binding(context)
        // Switching to another user or company removes the old binding's visible sale
        // notifications before the new values overwrite it.
        if (old != null && (old.uid != company.uid || old.companyId != company.id)) cancelVisible(context)
        prefs(context).edit()
            .putString("uid", company.uid)
            .putString("company", company.id)
            .putString("name", company.name)
            .putLong("signedInAt", company.signedInAt)
            .putLong("passwordValidUntil", company.passwordValidUntil)
            .commit()
        channel(context)
        sync(context)
        TodoPush.bind(context)
    }

    @Synchronized
    fun setEnabled(context: Context, company: CompanyContext, enabled: Boolean) {
        // The flag is keyed by uid and company, so turning one binding off leaves the others as
        // they were.
        prefs(context).edit().putBoolean("enabled:${company.uid}:${company.id}", enabled).commit()
        if (!enabled) {
            cancelVisible(context)
            // Disabling turns off FCM auto-init; enabling does not turn it back on in this method.
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
        }
        sync(context)
        TodoPush.sync(context)
    }

    @Synchronized
    fun clear(context: Context) {
        TodoPush.clear(context)
        // Read before removal, so the old uid is still known for the Firestore delete below.
        val old = binding(context)
        // Only the binding is removed; deviceId, sound, enabled flags, seen markers and
        // registeredFid remain.
        prefs(context).edit()
            .remove("uid").remove("company").remove("name")
            .remove("signedInAt").remove("passwordValidUntil")
            .commit()
        cancelVisible(context)
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        // The device document is deleted only while the same user is still signed in, and the
        // delete is not awaited.
        if (old != null && FirebaseAuth.getInstance().currentUser?.uid == old.uid) {
            FirebaseFirestore.getInstance().collection("users")
                .document(old.uid)
                .collection("pushDevices")
                .document(deviceId(context))
                .delete()
        }
    }

    fun authChanged(context: Context, user: FirebaseUser?) {
        val old = binding(context) ?: return
        // Signing out or switching to another uid clears the binding; the same uid keeps it.
        if (user == null || old.uid != user.uid) clear(context)
    }

    @Synchronized
    fun registered(context: Context, fid: String) {
        prefs(context).edit().putString("registeredFid", fid).commit()
        // KEEP leaves a job that is already queued alone; with no binding the FID is only stored.
        if (binding(context) != null) enqueue(context, ExistingWorkPolicy.KEEP)
    }

    fun registeredFid(context: Context) = prefs(context).getString("registeredFid", null)

    /**
     * REPLACE cancels any pending job so that the worker runs against the latest saved state.
     */
    fun sync(context: Context) = enqueue(context, ExistingWorkPolicy.REPLACE)

    private fun enqueue(context: Context, policy: ExistingWorkPolicy) {
        val work = OneTimeWorkRequestBuilder<PushRegistrationWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, policy, work)
    }

    fun permissionAsked(context: Context) = prefs(context).getBoolean("permissionAsked", false)
    fun markPermissionAsked(context: Context) =
        prefs(context).edit().putBoolean("permissionAsked", true).apply()

    @Synchronized
    fun sound(context: Context): String {
        val values = prefs(context)
        // The first call settles the sound for good: if the legacy default channel already exists
        // it keeps the system sound, otherwise it picks the bundled one.
        values.getString("sound", null)?.let { return it }
        val manager = context.getSystemService(NotificationManager::class.java)
        val oldOrUpgrade = manager.getNotificationChannel(DEFAULT_CHANNEL) != null
        val selected = if (oldOrUpgrade) SOUND_DEFAULT else SOUND_DRAREVO
        values.edit().putString("sound", selected).commit()
        return selected
    }

    @Synchronized
    fun setSound(context: Context, choice: String) {
        // Any other value throws IllegalArgumentException before anything is saved.
        require(choice == SOUND_DEFAULT || choice == SOUND_DRAREVO)
        prefs(context).edit().putString("sound", choice).commit()
        // Creates the channel for the new choice; the other channel is not deleted.
        channel(context)
        sync(context)
    }

    private fun channelId(context: Context) =
        if (sound(context) == SOUND_DRAREVO) DRAREVO_CHANNEL else DEFAULT_CHANNEL

    /**
     * Recreating an existing channel id updates only its name and description, so the sound set
     * here takes effect only the first time.
     */
    fun channel(context: Context) {
        val custom = sound(context) == SOUND_DRAREVO
        val uri = if (custom) {
            Uri.parse("android.resource://${context.packageName}/raw/drarevo_sale")
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            channelId(context),
            context.getString(
                if (custom) R.string.sales_notifications_channel_drarevo
                else R.string.sales_notifications_channel
            ),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.sales_notifications_channel_description)
            setSound(uri, attributes)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Null until the channel for the current choice has been created.
     */
    fun soundUri(context: Context) =
        context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channelId(context))?.sound

    fun systemEnabled(context: Context): Boolean {
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channelId(context))
        // A channel that does not exist returns null importance, which counts as enabled here.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            channel?.importance != NotificationManager.IMPORTANCE_NONE
    }

    private fun cancelVisible(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only notifications whose tag starts with "sale:", as built in show, are cancelled.
        manager.activeNotifications
            .filter { it.tag?.startsWith("sale:") == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    fun copyDestination(source: Intent, destination: Intent): Intent {
        TodoPush.copyDestination(source, destination)
        // Extras are copied only when the source is a sale tap; destination is returned for
        // chaining.
        if (source.getBooleanExtra(OPEN, false)) {
            destination
                .putExtra(OPEN, true)
                .putExtra(COMPANY, source.getStringExtra(COMPANY))
                .putExtra(USER, source.getStringExtra(USER))
        }
        return destination
    }

    fun requestedCompany(context: Context, intent: Intent, uid: String): String? {
        TodoPush.requestedCompany(context, intent, uid)?.let { return it }
        val old = binding(context) ?: return null
        val oldCompany = old.companyId
        // Returns the bound company only if the intent is a sale tap and the intent user, the
        // binding user and uid all agree and the intent company is the bound one; for example, an
        // intent naming company B while A is bound gives null.
        return oldCompany.takeIf {
            intent.getBooleanExtra(OPEN, false) &&
                intent.getStringExtra(USER) == uid &&
                old.uid == uid &&
                intent.getStringExtra(COMPANY) == oldCompany
        }
    }

    @Synchronized
    fun show(context: Context, data: Map<String, String>) {
        if (data["type"] != "sale") return
        val company = binding(context) ?: return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // The message, the binding and the Firebase user must all name the same uid, and the
        // message must name the bound company.
        if (user.uid != company.uid || data["uid"] != company.uid || data["companyId"] != company.companyId) return
        // Publish only for the current binding and a still valid session.
        if (user.metadata?.lastSignInTimestamp != company.signedInAt) return
        // A passwordValidUntil at or before now drops the message, as does 0 from an unset
        // binding.
        if (company.passwordValidUntil <= System.currentTimeMillis()) return
        if (!enabled(context, company.uid, company.companyId) || !systemEnabled(context)) return

        // orderId must be exactly 64 lowercase hex characters, otherwise the message is ignored.
        val orderId = data["orderId"]?.takeIf { it.matches(Regex("[a-f0-9]{64}")) } ?: return
        val expires = data["expiresAt"]?.toLongOrNull() ?: return
        if (expires <= System.currentTimeMillis()) return
        // e.g. uid u1, company c1 and order abc… give "sale:u1:c1:abc…", which both deduplicates
        // and cancels notifications.
        val tag = "sale:${company.uid}:${company.companyId}:$orderId"
        val values = prefs(context)
        if (values.contains("seen:$tag")) return

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(OPEN, true)
            .putExtra(COMPANY, company.companyId)
            .putExtra(USER, company.uid)
        // The tag's hash serves as request code, so different orders usually get separate
        // PendingIntents rather than sharing one and overwriting its extras.
        val pending = PendingIntent.getActivity(
            context,
            tag.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // A missing or blank source falls back to the generic sales title.
        val source = data["source"].orEmpty().trim().ifEmpty {
            context.getString(R.string.sales_title)
        }
        val summary = data["itemSummary"].orEmpty().trim()
        val text = if (summary.isEmpty()) context.getString(R.string.sales_notifications_body)
        else context.getString(R.string.sales_notifications_body_items, summary)

        // Ensures the channel exists before posting to it.
        channel(context)
        val notification = NotificationCompat.Builder(context, channelId(context))
            .setSmallIcon(R.drawable.ic_sale_notification)
            .setContentTitle(context.getString(R.string.sales_notifications_title, source))
            .setContentText(text)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        try {
            // Tag plus id 0 identifies the notification, so cancel(tag, id) in cancelVisible
            // matches it.
            context.getSystemService(NotificationManager::class.java).notify(tag, 0, notification)
        } catch (_: SecurityException) {
            return
        }

        // Drop expired "seen" markers and keep at most the 2,000 latest ones.
        val editor = values.edit().putLong("seen:$tag", expires)
        // The snapshot comes from the stored values, so the marker just added is not in it.
        val entries = values.all.filterKeys { it.startsWith("seen:") }
            .mapNotNull { (key, value) -> (value as? Long)?.let { key to it } }
        entries.filter { it.second <= System.currentTimeMillis() }.forEach { editor.remove(it.first) }
        // Sorted by expiry; for example, 2,005 stored markers lose the 5 that expire earliest.
        entries.sortedByDescending { it.second }.drop(2_000).forEach { editor.remove(it.first) }
        editor.commit()
    }
}
