/*
 * Starts the app under Robolectric as the launcher would, then records what the first screen
 * shows. start looks up the launcher activity through the package manager and runs it through
 * setup. It then advances the main looper three seconds, draws the decor view into a bitmap that
 * is saved as a PNG, and prints the visible texts that texts collects.
 */
package com.drarevo.android

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test: the Application from the manifest, then the launcher activity, on the
 * stand-ins' sample data. After the 2 s splash it saves target/start.png and prints the texts shown.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The activity class is found from the launch intent's component, not named in the test.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, Intent(launch)).setup().get()
        // Three seconds of looper time covers the 2 s splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val root = activity.window.decorView
        // A view that is not laid out has a width or height of 0, which createBitmap rejects, so
        // each side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Shown by ${activityClass.simpleName}:")
        texts(root).forEach { println("  $it") }
        println("Saved target/start.png")
    }

    private fun texts(view: View): List<String> = when {
        // A hidden view is skipped together with its whole subtree.
        !view.isShown -> emptyList()
        // An empty TextView reports its hint instead, and blank results are dropped.
        view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
