/*
 * Walks the app from the launcher to the main screen and prints what it sees instead of asserting
 * anything. After the splash is built, the start waits on the top-level runUntilSettled, which
 * SplashActivityTest also calls after every launch. It then drains the looper's remaining tasks,
 * so the splash's scheduled move fires. Finally it builds MainActivity from the exact intent the
 * splash started.
 */
package com.pelsania.android

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: does the launcher's part, with Robolectric as the Android host. It starts
 * the manifest's launcher activity as a tap on the app's icon would (with a "click_action" extra
 * when -Dclick_action= is given, as a notification tap does), runs the main looper until the
 * splash's refresh from the site has finished, then through the splash delay, starts the screen
 * that the splash asked for and prints what each screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // The !! stops the run at once if the manifest declares no launcher activity for this
        // package.
        val launcher = context.packageManager.resolveActivity(launchIntent, 0)!!.activityInfo
        // Setting the class makes the intent explicit, so the activity built below is exactly the
        // resolved launcher activity.
        launchIntent.setClassName(launcher.packageName, launcher.name)
        System.getProperty("click_action")?.let { launchIntent.putExtra("click_action", it) }

        val launchedAt = SystemClock.uptimeMillis()
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launcher.name) as Class<Activity>, launchIntent).setup().get()
        println("${launcher.name} started")
        runUntilSettled()
        // A splash that already finished during setup, as it does for a non-empty click_action,
        // has no branding to report, so the output goes straight to the next screen.
        if (!splash.isFinishing) {
            println("  splash text: " + describe(splash.findViewById(R.id.splash_text)))
            println("  footer text: " + describe(splash.findViewById(R.id.splash_footer_text)))
            for ((name, id) in listOf("logo" to R.id.splash_logo, "background" to R.id.splash_background,
                    "footer image" to R.id.splash_footer_image)) {
                val bitmap = (splash.findViewById<ImageView>(id).drawable as? BitmapDrawable)?.bitmap
                // The pixel at (0, 0) with alpha masked off gives a colour sample; an opaque pure
                // red pixel prints #FF0000.
                println("  $name: " + (bitmap?.let { "%dx%d image, colour #%06X".format(it.width, it.height, it.getPixel(0, 0) and 0xFFFFFF) } ?: "none"))
            }
            // This moves the paused looper's clock past every scheduled task, which includes the
            // splash's delayed start of the next screen.
            shadowOf(Looper.getMainLooper()).runToEndOfTasks()
            // The elapsed time is simulated clock time, so it includes the splash delay without
            // waiting for it in real time.
            println("  left ${SystemClock.uptimeMillis() - launchedAt} ms after the launch")
        }

        val next = shadowOf(splash).nextStartedActivity
        println("Next screen: ${next.component!!.className}, click_action extra: ${next.getStringExtra("click_action")}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // This relies on MainActivity setting the WebView as the content view's only child.
        val webView = main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        println("  loads ${shadowOf(webView).lastLoadedUrl}")
    }

    /**
     * textSize is in pixels, so dividing by scaledDensity gives sp; 36 px at a scaledDensity of 2
     * prints "36" as 18 sp.
     */
    private fun describe(view: TextView) = "\"%s\", colour #%06X, %.0f sp, %s".format(view.text,
        view.currentTextColor and 0xFFFFFF, view.textSize / view.resources.displayMetrics.scaledDensity,
        if (view.typeface.isBold) "bold" else "normal")
}

/**
 * Runs the main looper in real time until the splash's fetch (its coroutine, on IO threads) and
 * Glide's image loads have finished and nothing is left for the main thread to do now.
 */
fun runUntilSettled() {
    val looper = shadowOf(Looper.getMainLooper())
    // The 30 s cap ends the wait even if a fetch or decode never finishes.
    val deadline = System.currentTimeMillis() + 30_000
    // The loop ends once the looper is idle and no thread's stack holds a frame of SplashActivity
    // or its nested classes (the part before '$' is compared) or of a Glide DecodeJob, or when the
    // deadline passes.
    do {
        looper.idle()
        // The sleep gives the background threads real time to progress between idles.
        Thread.sleep(100)
    } while (System.currentTimeMillis() < deadline && (!looper.isIdle || Thread.getAllStackTraces().values.any { trace ->
            trace.any { it.className.substringBefore('$') == SplashActivity::class.java.name || it.className.startsWith("com.bumptech.glide.load.engine.DecodeJob") }
        }))
}
