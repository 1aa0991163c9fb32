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
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.drarevo.android.MainActivity
import com.drarevo.android.R

object TodoPush {
    private const val WORK = "todo-push-registration"
    private const val DEFAULT_CHANNEL = "todo_tasks"
    private const val DRAREVO_CHANNEL = "todo_tasks_drarevo_v1"
    private fun prefs(context: Context) = context.getSharedPreferences("TodoPush", Context.MODE_PRIVATE)
    fun fid(context: Context) = prefs(context).getString("fid", null)
    fun registered(context: Context, fid: String) {
        // commit writes synchronously, so the fid is stored before any worker enqueued next can
        // read it.
        prefs(context).edit().putString("fid", fid).commit()
        // KEEP leaves any pending or running registration in place, whereas bind and setSound use
        // the REPLACE default and restart it.
        if (SalesPush.binding(context) != null) sync(context, ExistingWorkPolicy.KEEP)
    }

    fun bind(context: Context) {
        // The channel is created before registration so that enabled() and posting find it already
        // present.
        channel(context)
        sync(context)
    }
    fun sync(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
        // Sharing the unique name WORK means at most one registration request is queued at a time,
        // and clear can cancel it by that name.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK,
            policy,
            OneTimeWorkRequest.Builder(TodoRegistrationWorker::class.java).setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            ).build()
        )
    }

    const val SOUND_DEFAULT = "default"
    const val SOUND_DRAREVO = "drarevo"
    /**
     * The first call settles the choice for good: with no existing DEFAULT_CHANNEL the result is
     * SOUND_DRAREVO, otherwise SOUND_DEFAULT, and it is then stored so later calls return the
     * stored value.
     */
    @Synchronized
    fun sound(context: Context): String {
        val preferences = prefs(context)
        preferences.getString("sound", null)?.let { return it }
        val freshInstall = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(DEFAULT_CHANNEL) == null
        return (if (freshInstall) SOUND_DRAREVO else SOUND_DEFAULT).also {
            preferences.edit().putString("sound", it).commit()
        }
    }
    @Synchronized
    fun setSound(context: Context, choice: String) {
        // Any value other than the two constants throws IllegalArgumentException before anything
        // is stored.
        require(choice == SOUND_DEFAULT || choice == SOUND_DRAREVO)
        prefs(context).edit().putString("sound", choice).commit()
        channel(context)
        sync(context)
    }
    /**
     * Each sound has its own channel id because Android fixes a channel's sound once the channel
     * has been created.
     */
    private fun channelId(context: Context) =
        if (sound(context) == SOUND_DRAREVO) DRAREVO_CHANNEL else DEFAULT_CHANNEL

    fun channel(context: Context) {
        val selected = sound(context) == SOUND_DRAREVO
        val uri = if (selected) {
            Uri.parse("android.resource://${context.packageName}/raw/drarevo_todo")
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists only updates its name and description, so user
        // changes to importance or sound survive repeated calls.
        NotificationChannel(
            channelId(context),
            context.getString(
                if (selected) R.string.todo_notifications_channel_drarevo
                else R.string.todo_notifications_channel
            ),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
                description = context.getString(R.string.todo_notifications_channel_description)
                setSound(uri, attributes)
            }.let(manager::createNotificationChannel)
    }
    /**
     * This returns the channel's current sound, which the user may have changed, or null when the
     * channel has not been created.
     */
    fun soundUri(context: Context) = context.getSystemService(NotificationManager::class.java)
        .getNotificationChannel(channelId(context))?.sound
    /**
     * A channel that does not exist yet gives a null importance, which still counts as enabled.
     */
    fun enabled(context: Context) = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(channelId(context))?.importance != NotificationManager.IMPORTANCE_NONE

    fun clear(context: Context) {
        // Any queued registration is cancelled first so it cannot re-add the device after the
        // deletion below.
        WorkManager.getInstance(context).cancelUniqueWork(WORK)
        val binding = SalesPush.binding(context)
        val currentFid = fid(context)
        // The Firestore delete is attempted only while the signed-in user still owns the binding;
        // its result is not awaited.
        if (binding != null && currentFid != null &&
            FirebaseAuth.getInstance().currentUser?.uid == binding.uid) {
            FirebaseFirestore.getInstance().collection("users").document(binding.uid)
                .collection("todoDevices").document(currentFid).delete()
        }
        context.getSystemService(NotificationManager::class.java).activeNotifications
            .filter { it.tag?.startsWith("todo:") == true }
            .forEach { notification ->
                context.getSystemService(NotificationManager::class.java)
                    .cancel(notification.tag, notification.id)
            }
    }
    const val SCOPE = "todo_notification_scope"
    const val UID = "todo_notification_uid"
    const val COMPANY = "todo_notification_company"

    fun copyDestination(source: Intent, destination: Intent) {
        if (source.getBooleanExtra(MainActivity.EXTRA_OPEN_TODO, false)) {
            destination.putExtra(MainActivity.EXTRA_OPEN_TODO, true)
            // The three extras are copied even when they are missing from the source, in which
            // case they are null.
            for (key in listOf(SCOPE, UID, COMPANY))
                destination.putExtra(key, source.getStringExtra(key))
        }
    }
    /**
     * The binding's companyId is returned only when the intent came from show and both its uid and
     * company match the current binding; for example, uid "a" with binding uid "b" gives null.
     * Scope is not checked here.
     */
    fun requestedCompany(context: Context, intent: Intent, uid: String): String? {
        val binding = SalesPush.binding(context) ?: return null
        return binding.companyId.takeIf {
            intent.getBooleanExtra(MainActivity.EXTRA_OPEN_TODO, false) &&
                intent.getStringExtra(UID) == uid && binding.uid == uid &&
                intent.getStringExtra(COMPANY) == binding.companyId
        }
    }

    /**
     * Synchronized so that two pushes for the same task cannot both pass the contains(tag) check
     * before either one records it.
     */
    @Synchronized
    fun show(context: Context, data: Map<String, String>) {
        if (data["type"] != "todo") return
        val binding = SalesPush.binding(context) ?: return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val company = data["scope"] == "company"
        if (data["scope"] !in listOf("private", "company") || user.uid != binding.uid) return
        if (data["uid"] != binding.uid) return
        // A newer sign-in than the one stored in the binding makes the push stale, so it is
        // dropped.
        if (user.metadata?.lastSignInTimestamp != binding.signedInAt) return
        if (binding.passwordValidUntil <= System.currentTimeMillis()) return
        if (company && data["companyId"] != binding.companyId) return
        if (!enabled(context)) return
        // taskId must be 1 to 128 characters from letters, digits, '_' and '-', because it becomes
        // part of the tag and the preference key.
        val taskId = data["taskId"]?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,128}")) } ?: return
        val expiresAt = data["expiresAt"]?.toLongOrNull()
            ?.takeIf { it > System.currentTimeMillis() } ?: return
        val tag = "todo:${binding.uid}:${if (company) binding.companyId else "private"}:$taskId"
        val preferences = prefs(context)
        // A tag already stored means this task was shown before, so it is not posted again until
        // its expired entry is pruned.
        if (preferences.contains(tag)) return
        channel(context)
        val launchIntent = Intent(context, MainActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            .putExtra(MainActivity.EXTRA_OPEN_TODO, true)
            .putExtra(SCOPE, data["scope"])
            .putExtra(UID, binding.uid)
            .putExtra(COMPANY, binding.companyId)
        // The request code comes from the tag so that different tasks usually get separate
        // PendingIntents; on a match, FLAG_UPDATE_CURRENT replaces the extras.
        val pendingIntent = PendingIntent.getActivity(
            context,
            tag.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Company tasks never show the pushed text; private tasks use it only when it is non-blank
        // after trimming.
        val text = if (company) "New company task"
            else (data["text"]?.trim()?.takeIf(String::isNotEmpty) ?: "New private task")
        val notification = NotificationCompat.Builder(context, channelId(context))
            .setSmallIcon(R.drawable.ic_sale_notification)
            .setContentTitle(if (company) "${binding.companyName} · ToDo" else "Private ToDo")
            .setContentText(text)
            .setContentIntent(pendingIntent).setAutoCancel(true).setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        try {
            context.getSystemService(NotificationManager::class.java).notify(tag, 0, notification)
        } catch (e: SecurityException) {
            // Posting was refused; the task is not recorded as shown.
            return
        }
        // Record the task and drop expired entries.
        preferences.edit().putLong(tag, expiresAt)
            .apply { preferences.all.filterKeys { it.startsWith("todo:") }.forEach { entry ->
                if ((entry.value as? Long ?: 0L) <= System.currentTimeMillis())
                    // Values that are not Long count as 0 and are removed. For example, an entry
                    // at 1000 with now at 2000 is dropped; such a task would already fail the
                    // expiresAt check.
                    remove(entry.key)
            } }.commit()
    }
}
