/*
 * Starts a local file server for a folder, passes its URL and the manager settings through system
 * properties, and runs ExampleHost's single test method through JUnit under Robolectric.
 * ExampleHost launches ExampleActivity and works through it: consent, banner, each full-screen
 * format, app-return ads, consent again and both test suites. After each step it pumps the SDK's
 * threads until things settle and saves PNG screenshots to target/example. It tracks which screen
 * is on top, so the example activity's lifecycle stays in step with the ad and suite screens it
 * starts. The process exit code reflects whether the run threw.
 */
package com.velvovik.example

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.velvovik.sdk.android.R
import com.velvovik.testing.SdkTestSupport.app
import com.velvovik.testing.SdkTestSupport.idle
import com.velvovik.testing.SdkTestSupport.setMetaData
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs the example app with Android (Robolectric) as its host:
 * `ExampleLauncher [folder] [manager id] [test ads]` starts the stand-in server on a free port
 * with the folder, runs [ExampleHost] and stops the server.
 */
object ExampleLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // The arguments are optional: folder, manager id, then test-ad flag, with defaults for
        // each one that is missing.
        val folder = File(args.getOrElse(0) { "src/example/sample" })
        val server = StubServer.start(folder, 0)
        println("[host] stand-in server on ${server.url} serves $folder")
        // System properties carry the values because JUnit constructs ExampleHost itself and
        // cannot take arguments.
        System.setProperty("example.server", server.url)
        System.setProperty("example.id", args.getOrElse(1) { "example.app" })
        System.setProperty("example.testAds", args.getOrElse(2) { "false" })
        // Robolectric's runner is the way into its Android; the host is no test
        val result = JUnitCore().run(Request.method(ExampleHost::class.java, "run"))
        // Any exception thrown by run() becomes a failure here, printed with its stack trace.
        result.failures.forEach { println("[host] stopped by ${it.trace}") }
        server.stop()
        println("[host] server stopped")
        // Exit code 0 only if run() finished without throwing, otherwise 1.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The host's part: the device that starts screens, the user's taps, and the screenshots. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    /**
     * The output folder is created when the host is constructed, before any screenshot is written.
     */
    private val out = File("target/example").apply { mkdirs() }
    private val mainLooper get() = shadowOf(Looper.getMainLooper())
    private lateinit var main: ActivityController<ExampleActivity>
    /**
     * True while the example activity is resumed. startScreens clears it when it covers the
     * activity, and end sets it back.
     */
    private var mainOnTop = true

    @Test
    fun run() {
        val server = System.getProperty("example.server")
        // The SDK reads its configuration server from app metadata, so this must be set before the
        // activity builds the manager.
        setMetaData("configServerUrl" to server)
        val intent = Intent(app, ExampleActivity::class.java)
            .putExtra("id", System.getProperty("example.id"))
            .putExtra("testAds", System.getProperty("example.testAds").toBoolean())
            .putExtra("server", server)
        // setup() takes the activity through create, start and resume, so onCreate has already
        // started the ad loads.
        main = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
        val activity = main.get()
        // The consent dialog that the configuration asks for comes with the initialization
        settleUntil { activity.initialized || ShadowDialog.getLatestDialog()?.isShowing == true }
        // Does nothing if no consent dialog with an accept button is showing.
        tapConsent("consent")
        settleUntil {
            activity.manager.isInterstitialReady() && activity.manager.isRewardedAdReady() && activity.banner.childCount > 0
        }
        save("main", activity.window.decorView)
        (activity.banner.getChildAt(0))?.let {
            println("[host] tap on the banner")
            it.performClick()
            settle()
            // Starts any screen the banner click asked for, such as a landing page.
            startScreens()
        }
        showAd(activity, "Interstitial", "interstitial")
        showAd(activity, "Rewarded", "rewarded")
        showAd(activity, "App open", "app-open")
        tap(activity, "App return")
        println("[host] the app goes to the background and back")
        // Sends the activity to the background and back, which is the event app-return ads respond
        // to.
        main.pause().stop()
        main.restart().resume()
        presentAd("app-return")
        tap(activity, "Consent")
        tapConsent("consent-again")
        for ((label, name) in listOf("Test suite" to "test-suite", "Old test suite" to "old-test-suite")) {
            tap(activity, label)
            // A test suite that opened a screen is settled, saved, finished and ended. Without
            // one, nothing is saved.
            startScreens()?.let {
                settle()
                save(name, it.get().window.decorView)
                it.get().finish()
                end(it)
            }
        }
    }

    /** Lets the SDK's threads and the downloads run until the condition holds, 20 s at most. */
    private fun settleUntil(condition: () -> Boolean) {
        // 20 s in nanoseconds.
        val end = System.nanoTime() + 20_000_000_000L
        // The condition is checked before each round. A true condition at the start runs no round
        // at all.
        while (!condition() && System.nanoTime() < end) settle(1)
    }

    /** Lets the SDK's threads and the downloads run for a while. */
    private fun settle(rounds: Int = 15) = repeat(rounds) {
        // Each round sleeps 20 ms, so the default 15 rounds give the SDK's threads at least 300
        // ms.
        Thread.sleep(20)
        idle(2)
    }

    private fun tap(activity: ExampleActivity, label: String) {
        println("[host] tap on \"$label\"")
        // This looks up the button by its exact label and throws if the label is unknown.
        activity.button(label).performClick()
        settle()
    }

    private fun showAd(activity: ExampleActivity, label: String, name: String) {
        tap(activity, label)
        presentAd(name)
    }

    /** Starts the screens the app asked for; an address outside the app is only printed. */
    @Suppress("UNCHECKED_CAST")
    private fun startScreens(): ActivityController<Activity>? {
        // Drains every start request queued since the last call. It returns the controller of the
        // last screen built, or null if none was built.
        var screen: ActivityController<Activity>? = null
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return screen
            val component = intent.component
            // An intent without a component, such as a link, cannot be built as an activity here,
            // so only its data is printed.
            if (component == null) {
                println("[host] opens ${intent.dataString}")
                continue
            }
            val type = Class.forName(component.className) as Class<Activity>
            // The new screen covers the example's
            if (mainOnTop) main.pause()
            screen = Robolectric.buildActivity(type, intent).setup()
            if (mainOnTop) main.stop()
            mainOnTop = false
        }
    }

    /** The ad on screen, a screen or a dialog: saved, tapped, and closed. */
    private fun presentAd(name: String) {
        // A full-screen ad arrives as a new activity or as an AlertDialog. The activity is checked
        // first.
        settle()
        val controller = startScreens()
        if (controller != null) {
            val screen = controller.get()
            settle()
            save(name, screen.window.decorView)
            println("[host] tap on the ad")
            // Taps the first child of the ad screen's content view. The !! throws if the screen
            // has no content view.
            screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
            settle()
            // Handles the screen started by the click, if any. Its controller is not kept.
            startScreens()
            // The skip delay runs out
            mainLooper.idleFor(Duration.ofSeconds(61))
            settle()
            println("[host] tap on the close button")
            // Finds the first Button in the view tree. If there is none, nothing is tapped.
            findButton(screen.window.decorView)?.performClick()
            settle()
            startScreens()
            // Only a screen that finished itself is taken through the rest of its lifecycle.
            if (screen.isFinishing) end(controller)
            return
        }
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog
        if (dialog == null || !dialog.isShowing) {
            println("[host] no ad on screen")
            return
        }
        save(name, dialog.window!!.decorView)
        println("[host] tap on the ad, then on Close")
        // The message view stands in for the ad's body as the tap target.
        dialog.findViewById<View>(android.R.id.message)!!.performClick()
        settle()
        startScreens()
        // The positive button is the dialog's Close.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** A finished screen goes through the rest of its lifecycle, and the example's is back. */
    private fun end(controller: ActivityController<Activity>) {
        // The ad screen pauses first, then the example activity resumes, then the ad screen stops
        // and is destroyed. This is the order Android uses when a covering screen goes away.
        controller.pause()
        main.restart().resume()
        mainOnTop = true
        controller.stop().destroy()
        settle()
    }

    private fun tapConsent(name: String) {
        val dialog = ShadowDialog.getLatestDialog()
        // R.id.cas_consent_accept identifies the accept button. A latest dialog without it is not
        // the consent dialog.
        val accept = dialog?.findViewById<View>(R.id.cas_consent_accept)
        if (dialog == null || !dialog.isShowing || accept == null) return
        save(name, dialog.window!!.decorView)
        println("[host] tap on the consent dialog's accept button")
        accept.performClick()
        settle()
    }

    /**
     * Searches depth-first in child order and returns the first Button found.
     */
    private fun findButton(view: View): Button? = view as? Button
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findButton(group.getChildAt(it)) } }

    /** Saves what the view draws as target/example/<name>.png. */
    private fun save(name: String, view: View) {
        // Runs pending main-thread work, so the view has its latest state before it is drawn.
        mainLooper.idle()
        // A window that has not been laid out, such as a dialog's, is measured to fit within the
        // screen and laid out at the origin.
        if (view.width == 0 || view.height == 0) {
            val metrics = view.resources.displayMetrics
            view.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(out, "$name.png")
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] saved $file (${bitmap.width}x${bitmap.height})")
    }
}
