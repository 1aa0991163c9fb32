package com.drarevo.android.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.drarevo.android.AppTest
import com.drarevo.android.CompanySession
import com.drarevo.android.MainActivity
import com.drarevo.android.R
import com.drarevo.android.TodoFragment
import com.drarevo.android.login.LoginActivity
import com.drarevo.android.sales.SalesFragment
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.concurrent.thread

class PushJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the system NotificationManager: it lists every posted notification and lets the
     * tests switch app notifications off.
     */
    private val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * An expiresAt one hour (3,600,000 ms) after the moment it is read, as decimal epoch millis,
     * so default pushes are unexpired; tests pass "1" to get an expired one.
     */
    private val later get() = "${System.currentTimeMillis() + 3_600_000}"
    /**
     * 64 lowercase characters; the uppercase "AB" form of the same length is expected to be
     * refused.
     */
    private val order = "ab".repeat(32)

    /**
     * Calls onMessageReceived on a service built by Robolectric, so the message takes the app's
     * handling path without any FCM delivery; only the data map varies between tests.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(SalesMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(mapOf(*data)).build())

    /**
     * Later keys win in a map `+`, so sale("uid" to "u-member") changes only the uid of an
     * otherwise valid sale payload before it is spread back into pairs.
     */
    private fun sale(vararg changes: Pair<String, String>) = receive(*(mapOf("type" to "sale", "uid" to "u-owner",
        "companyId" to "c-demo", "orderId" to order, "expiresAt" to later, "source" to "eBay", "itemSummary" to "2 × White mug") + changes).toList().toTypedArray())

    private fun todo(vararg changes: Pair<String, String>) = receive(*(mapOf("type" to "todo", "uid" to "u-owner", "scope" to "private",
        "companyId" to "c-demo", "taskId" to "t9", "expiresAt" to later, "text" to "Ship parcel") + changes).toList().toTypedArray())

    /** Opens the screen a notification's tap starts, as Android would, and returns the fragment it shows. */
    private fun open(notification: Notification): Any? {
        // The intent the notification's PendingIntent would fire on a tap.
        var intent: Intent = shadowOf(notification.contentIntent).savedIntent
        // With no company session, MainActivity is expected to start LoginActivity; Robolectric
        // does not launch started activities, so each one is built here from the recorded intent.
        if (!CompanySession.isCurrent()) {
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            val login = shadowOf(main).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, login.component!!.className)
            val activity = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
            // LoginActivity moves on asynchronously, so the test polls until it has started an
            // activity and takes that intent to relaunch MainActivity.
            until("main activity") { shadowOf(activity).peekNextStartedActivity() != null }
            intent = shadowOf(activity).nextStartedActivity
        }
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The fragment is added after setup, so wait until the container holds one.
        until { main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer) != null }
        return main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)
    }

    /**
     * A MainActivity is set up once with the company entered, before any push is received; the
     * instance is not kept.
     */
    private fun startSession() {
        enterCompany()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    // Job 18: a sale push shows a notification opening Sales; a ToDo push after a restart opens ToDo through login.
    @Test
    fun pushMessagesShowNotificationsThatOpenTheirScreens() {
        startSession()
        sale()
        // single() also fails unless exactly one notification was posted.
        val saleNote = manager.allNotifications.single()
        assertEquals("New sale on eBay", saleNote.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New order: 2 × White mug", saleNote.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(open(saleNote) is SalesFragment)

        todo()
        val todoNote = manager.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Private ToDo" }
        assertEquals("Ship parcel", todoNote.extras.getString(Notification.EXTRA_TEXT))
        CompanySession.clear() // the process was restarted: the sign-in remains, the company session does not
        // isCurrent is now false, so open takes the login path.
        val fragment = open(todoNote)
        assertTrue(fragment is TodoFragment)
        // The scope carried by the push must reach the fragment's arguments.
        assertEquals("private", (fragment as TodoFragment).arguments?.getString("scope"))
    }

    /**
     * Builds WorkerParameters from WorkManagerImpl's own configuration, task executor and
     * database, so any Worker with a (Context, WorkerParameters) constructor can be created by
     * reflection and doWork called without scheduling.
     */
    private fun run(worker: Class<out Worker>): ListenableWorker.Result {
        val work = WorkManagerImpl.getInstance(app)
        val config = work.configuration
        val parameters = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            config.executor, config.workerCoroutineContext, work.workTaskExecutor, config.workerFactory,
            WorkProgressUpdater(work.workDatabase, work.workTaskExecutor),
            WorkForegroundUpdater(work.workDatabase, work.processor, work.workTaskExecutor))
        val instance = worker.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(app, parameters)
        var result: ListenableWorker.Result? = null
        // doWork blocks, so it runs on its own thread while until polls; result is written by that
        // thread and read only after it has ended.
        val running = thread { result = instance.doWork() }
        until("worker") { !running.isAlive }
        // If doWork throws, result stays null and the !! fails the test here.
        return result!!
    }

    private fun record(path: String) = await(FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get(Source.SERVER))

    // Job 19: after onRegistered the workers write the device records, and remove them when notifications are off.
    @Test
    fun registrationWorkersKeepDeviceRecords() {
        startSession()
        val fid = await(FirebaseInstallations.getInstance().id)
        val sales = "users/u-owner/pushDevices/${SalesPush.deviceId(app)}"
        val todo = "users/u-owner/todoDevices/$fid"
        // Before onRegistered the workers call FirebaseMessaging.register(), which fails here without Google Play services: retried, nothing written.
        assertEquals(ListenableWorker.Result.retry(), run(PushRegistrationWorker::class.java))
        assertEquals(ListenableWorker.Result.retry(), run(TodoRegistrationWorker::class.java))
        assertTrue(!record(sales).exists() && !record(todo).exists())
        // Once onRegistered has run, the next worker runs are expected to succeed and write both
        // records.
        Robolectric.setupService(SalesMessagingService::class.java).onRegistered(fid)
        assertEquals(ListenableWorker.Result.success(), run(PushRegistrationWorker::class.java))
        assertEquals(ListenableWorker.Result.success(), run(TodoRegistrationWorker::class.java))
        assertEquals("c-demo", record(sales).getString("companyId"))
        assertEquals(fid, record(sales).getString("fid"))
        assertEquals("android", record(todo).getString("platform"))

        SalesPush.setEnabled(app, CompanySession.require(), false)
        run(PushRegistrationWorker::class.java)
        assertTrue(!record(sales).exists())
        manager.setNotificationsEnabled(false)
        run(TodoRegistrationWorker::class.java)
        assertTrue(!record(todo).exists())
    }

    /**
     * Pairs each notification's title with its text, so an empty list means nothing was posted.
     */
    private fun titles() = manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }

    // SalesPush.show and TodoPush.show refuse pushes for another user or company, bad ids, expired, repeated or muted ones.
    @Test
    fun pushesThatMustNotShow() {
        startSession()
        // Each push breaks one rule: another user, another company, an uppercase order id, and an
        // expiresAt of 1 ms after the epoch.
        sale("uid" to "u-member"); sale("companyId" to "c-other"); sale("orderId" to "AB".repeat(32)); sale("expiresAt" to "1")
        // Besides another user, a "team" scope and a company scope from another company must not
        // show either.
        todo("uid" to "u-member"); todo("scope" to "team"); todo("scope" to "company", "companyId" to "c-other")
        // A task id containing a slash, then an expired task.
        todo("taskId" to "a/b"); todo("expiresAt" to "1")
        assertEquals(emptyList<Any>(), titles())
        // A blank source and empty summary fall back to the generic title and text, and a
        // company-scope task shows the company name and a fixed text instead of its own text
        // "Secret".
        sale("source" to " ", "itemSummary" to ""); todo("scope" to "company", "text" to "Secret")
        assertEquals(setOf("New sale on Sales" to "A new order has arrived.", "Demo Trading Ltd · ToDo" to "New company task"), titles().toSet())
        // Cancelled through the real manager so the next checks start with no notifications.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // These repeat pushes already shown (the same order id and task t9), so neither may show
        // again.
        sale(); todo("scope" to "company")
        SalesPush.setEnabled(app, CompanySession.require(), false)
        // A new order id, so only the disabled sales switch can keep it from showing.
        sale("orderId" to "cd".repeat(32))
        manager.setNotificationsEnabled(false)
        // A new task id, so only the disabled notifications can keep it from showing.
        todo("taskId" to "t10")
        assertEquals(emptyList<Any>(), titles())
    }
}
