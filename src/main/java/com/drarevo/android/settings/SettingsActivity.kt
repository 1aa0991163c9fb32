package com.drarevo.android.settings

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible

import coil3.SingletonImageLoader

import com.google.android.material.switchmaterial.SwitchMaterial
import com.drarevo.android.BaseActivity
import com.drarevo.android.CompanySession
import com.drarevo.android.R
import com.drarevo.android.notifications.SalesPush
import com.drarevo.android.notifications.TodoPush

/**
 * Declared at top level so the key can be used outside this class; the value read here is clamped
 * to 2..4.
 */
const val CARDS_COLUMNS_KEY: String = "gridSpanCountCards"

class SettingsActivity : BaseActivity() {

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var radioSpanCats: RadioGroup
    private lateinit var radioSpanTags: RadioGroup
    /**
     * Holds the sound preview that is playing, so a new preview or onPause can stop it.
     */
    private var soundPreview: Ringtone? = null
    /**
     * Registered as a field because launchers must be registered before the activity starts. The
     * callback runs whether permission was granted or denied, then re-syncs both push modules and
     * refreshes the shortcut visibility.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        SalesPush.sync(this)
        TodoPush.sync(this)
        renderNotificationSetting()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a current company the layout is never set, which is why onResume checks that the
        // switch view exists.
        if (!CompanySession.isCurrent()) return
        setContentView(R.layout.activity_settings)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)

        supportActionBar?.title = "drareVo Settings"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        sharedPreferences = getSharedPreferences("UserSettings", MODE_PRIVATE)
        val company = CompanySession.require()
        findViewById<SwitchMaterial>(R.id.salesNotificationsSwitch).apply {
            // The saved on/off state is kept per company uid and id.
            isChecked = SalesPush.enabled(this@SettingsActivity, company.uid, company.id)
            // The choice is saved first. On Android 13 and later, turning it on without
            // POST_NOTIFICATIONS also records that permission was asked and then shows the system
            // prompt.
            setOnCheckedChangeListener { _, checked ->
                SalesPush.setEnabled(this@SettingsActivity, company, checked)
                if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this@SettingsActivity,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    SalesPush.markPermissionAsked(this@SettingsActivity)
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Refreshes the shortcut now; the permission callback refreshes it again once the
                // prompt is answered.
                renderNotificationSetting()
            }
        }
        findViewById<SwitchMaterial>(R.id.salesNotificationSoundSwitch).apply {
            // Only "drarevo" shows as on; any other stored value shows as off.
            isChecked = SalesPush.sound(this@SettingsActivity) == SalesPush.SOUND_DRAREVO
            setOnCheckedChangeListener { _, checked ->
                val selected = if (checked) SalesPush.SOUND_DRAREVO else SalesPush.SOUND_DEFAULT
                // Nothing is saved and no preview plays when the stored sound already matches the
                // switch.
                if (selected == SalesPush.sound(this@SettingsActivity)) return@setOnCheckedChangeListener
                SalesPush.setSound(this@SettingsActivity, selected)
                renderNotificationSetting()
                // Previews the URI of the sound just stored, so the user hears the new choice.
                previewNotificationSound(SalesPush.soundUri(this@SettingsActivity))
            }
        }
        findViewById<SwitchMaterial>(R.id.todoNotificationSoundSwitch).apply {
            isChecked = TodoPush.sound(this@SettingsActivity) == TodoPush.SOUND_DRAREVO
            setOnCheckedChangeListener { _, checked ->
                val selected = if (checked) TodoPush.SOUND_DRAREVO else TodoPush.SOUND_DEFAULT
                if (selected == TodoPush.sound(this@SettingsActivity)) return@setOnCheckedChangeListener
                TodoPush.setSound(this@SettingsActivity, selected)
                renderNotificationSetting()
                previewNotificationSound(TodoPush.soundUri(this@SettingsActivity))
            }
        }
        // Both shortcuts open the same system notification page for this app; onResume then
        // re-syncs any change made there.
        findViewById<View>(R.id.todoNotificationSystemSettings).setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            )
        }
        findViewById<View>(R.id.salesNotificationSystemSettings).setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            )
        }
        renderNotificationSetting()

        radioSpanCats = findViewById(R.id.radioGroupSpanCategories)
        radioSpanTags = findViewById(R.id.radioGroupSpanTags)

        // Defaults to 3. A stored value outside 1..4 leaves no button checked.
        val columnsCategories = sharedPreferences.getInt("gridSpanCountCategories", 3)
        when (columnsCategories) {
            1 -> radioSpanCats.check(R.id.radioCatSpan1)
            2 -> radioSpanCats.check(R.id.radioCatSpan2)
            3 -> radioSpanCats.check(R.id.radioCatSpan3)
            4 -> radioSpanCats.check(R.id.radioCatSpan4)
        }

        val columnsTags = sharedPreferences.getInt("gridSpanCountTags", 3)
        when (columnsTags) {
            1 -> radioSpanTags.check(R.id.radioTagSpan1)
            2 -> radioSpanTags.check(R.id.radioTagSpan2)
            3 -> radioSpanTags.check(R.id.radioTagSpan3)
            4 -> radioSpanTags.check(R.id.radioTagSpan4)
        }

        // The listener is attached after the initial check, so restoring the saved value does not
        // write it back. An unknown id saves 3.
        radioSpanCats.setOnCheckedChangeListener { _, checkedId ->
            val selectedColumns = when (checkedId) {
                R.id.radioCatSpan1 -> 1
                R.id.radioCatSpan2 -> 2
                R.id.radioCatSpan3 -> 3
                R.id.radioCatSpan4 -> 4
                else -> 3
            }

            with(sharedPreferences.edit()) {
                putInt("gridSpanCountCategories", selectedColumns)
                apply()
            }
        }

        radioSpanTags.setOnCheckedChangeListener { _, checkedId ->
            val selectedColumns = when (checkedId) {
                R.id.radioTagSpan1 -> 1
                R.id.radioTagSpan2 -> 2
                R.id.radioTagSpan3 -> 3
                R.id.radioTagSpan4 -> 4
                else -> 3
            }

            with(sharedPreferences.edit()) {
                putInt("gridSpanCountTags", selectedColumns)
                apply()
            }
        }

        val radioGroupCards = findViewById<RadioGroup>(R.id.radioGroupSpanCards)
        // Clamping keeps one button always checked: a stored 5 shows as 4, and a stored 1 shows as
        // 2.
        val savedCardsColumns = sharedPreferences.getInt(CARDS_COLUMNS_KEY, 2).coerceIn(2, 4)
        val cardsRadioId = when (savedCardsColumns) {
            3 -> R.id.radioCardsSpan3
            4 -> R.id.radioCardsSpan4
            else -> R.id.radioCardsSpan2
        }
        radioGroupCards.check(cardsRadioId)
        // An unknown id writes nothing, unlike the category and tag groups, which fall back to 3.
        radioGroupCards.setOnCheckedChangeListener { _, checkedId ->
            val columns = when (checkedId) {
                R.id.radioCardsSpan2 -> 2
                R.id.radioCardsSpan3 -> 3
                R.id.radioCardsSpan4 -> 4
                else -> return@setOnCheckedChangeListener
            }
            sharedPreferences.edit().putInt(CARDS_COLUMNS_KEY, columns).apply()
        }

        findViewById<Button>(R.id.buttonClearImageCache).setOnClickListener {
            // The memory and disk caches may be null and are then skipped, but the toast is shown
            // either way.
            SingletonImageLoader.get(this).memoryCache?.clear()
            SingletonImageLoader.get(this).diskCache?.clear()
            Toast.makeText(this, "Image cache cleared successfully", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The null check covers the case where onCreate returned before the layout was set.
        // Syncing here picks up changes made in the system settings.
        if (!CompanySession.isCurrent() || findViewById<View?>(R.id.salesNotificationsSwitch) == null) return
        SalesPush.sync(this)
        TodoPush.sync(this)
        renderNotificationSetting()
    }

    override fun onPause() {
        // Stops the preview so it does not keep playing after the screen is left.
        soundPreview?.stop()
        soundPreview = null
        super.onPause()
    }

    /**
     * Any earlier preview is stopped first so two never overlap. A null URI only stops playback.
     */
    private fun previewNotificationSound(uri: Uri?) {
        soundPreview?.stop()
        soundPreview = null
        if (uri == null) return
        // Playback failures are ignored; the preview is simply not kept.
        soundPreview = runCatching {
            // getRingtone may return null, which leaves soundPreview null.
            RingtoneManager.getRingtone(this, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                isLooping = false
                play()
            }
        }.getOrNull()
    }

    private fun renderNotificationSetting() {
        if (!CompanySession.isCurrent()) return
        findViewById<View>(R.id.todoNotificationSystemSettings)
            .isVisible = !TodoPush.enabled(this)
        val company = CompanySession.require()
        val enabled = SalesPush.enabled(this, company.uid, company.id)
        val systemEnabled = SalesPush.systemEnabled(this)
        findViewById<View>(R.id.salesNotificationSystemSettings)
            .isVisible = enabled && !systemEnabled
    }

    /**
     * The up arrow finishes this activity instead of building a parent back stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
