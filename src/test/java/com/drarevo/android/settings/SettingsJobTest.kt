package com.drarevo.android.settings

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.RadioButton
import com.drarevo.android.AppTest
import com.drarevo.android.R
import com.drarevo.android.notifications.SalesPush
import com.drarevo.android.notifications.TodoPush
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsJobTest : AppTest() {
    // Job 17: notifications on/off, sounds, system settings links, grid columns, image cache.
    @Test
    fun settingsScreen() {
        enterCompany()
        // The same application context is used to read back what the screen stored.
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        val notifications = settings.findViewById<SwitchMaterial>(R.id.salesNotificationsSwitch)
        assertTrue(notifications.isChecked)
        // Turning notifications off and back on is stored per user and company, here u-owner in
        // c-demo.
        notifications.performClick()
        assertFalse(SalesPush.enabled(app, "u-owner", "c-demo"))
        notifications.performClick()
        assertTrue(SalesPush.enabled(app, "u-owner", "c-demo"))
        // Only POST_NOTIFICATIONS is in the last permission request the activity made.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(settings).lastRequestedPermission.requestedPermissions.single())

        val salesSound = settings.findViewById<SwitchMaterial>(R.id.salesNotificationSoundSwitch)
        val todoSound = settings.findViewById<SwitchMaterial>(R.id.todoNotificationSoundSwitch)
        assertTrue(salesSound.isChecked && todoSound.isChecked) // a fresh install starts with the DrareVo sounds
        salesSound.performClick(); todoSound.performClick()
        // Turning a sound switch off stores "default" as that push type's sound.
        assertEquals(listOf("default", "default"), listOf(SalesPush.sound(app), TodoPush.sound(app)))
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // Both notification channels exist once the sounds have been changed.
        assertTrue(channels.containsAll(listOf("sales_orders", "todo_tasks")))

        // With notifications off at system level, both links show and open the app's notification settings.
        val salesLink = settings.findViewById<View>(R.id.salesNotificationSystemSettings)
        val todoLink = settings.findViewById<View>(R.id.todoNotificationSystemSettings)
        assertEquals(listOf(View.GONE, View.GONE), listOf(salesLink.visibility, todoLink.visibility))
        // Turning system notifications off has no visible effect until the activity resumes, so it
        // is paused and resumed to make it check again.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        controller.pause().resume()
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(salesLink.visibility, todoLink.visibility))
        for (link in listOf(salesLink, todoLink)) {
            link.performClick()
            // Each link click must start exactly one activity, which is taken off the shadow's
            // queue here.
            val opened = shadowOf(settings).nextStartedActivity
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
            assertEquals(app.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }

        assertTrue(settings.findViewById<RadioButton>(R.id.radioCatSpan3).isChecked)
        assertTrue(settings.findViewById<RadioButton>(R.id.radioCardsSpan2).isChecked)
        // One choice is clicked per radio group, and each click is expected to persist at once.
        listOf(R.id.radioCatSpan1, R.id.radioTagSpan4, R.id.radioCardsSpan3).forEach { settings.findViewById<View>(it).performClick() }
        val preferences = app.getSharedPreferences("UserSettings", Context.MODE_PRIVATE)
        // A key that was never written reads as 0 here, so a missing write would fail the check.
        assertEquals(listOf(1, 4, 3), listOf("gridSpanCountCategories", "gridSpanCountTags", CARDS_COLUMNS_KEY).map { preferences.getInt(it, 0) })

        settings.findViewById<View>(R.id.buttonClearImageCache).performClick()
        assertEquals("Image cache cleared successfully", ShadowToast.getTextOfLatestToast())
    }

    // Stored columns: cards are clamped to 2..4, other groups outside 1..4 show no choice.
    @Test
    fun storedColumnsOutsideTheirRange() {
        enterCompany()
        // commit() writes synchronously, so the activity built next already reads the seeded 6 and
        // 7.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
            .putInt(CARDS_COLUMNS_KEY, 6).putInt("gridSpanCountCategories", 7).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The stored 6 cards columns is clamped to the top value, 4.
        assertTrue(settings.findViewById<RadioButton>(R.id.radioCardsSpan4).isChecked)
        // For the stored 7, checkedRadioButtonId of -1 means no button in the categories group is
        // checked.
        assertEquals(-1, settings.findViewById<android.widget.RadioGroup>(R.id.radioGroupSpanCategories).checkedRadioButtonId)
    }
}
