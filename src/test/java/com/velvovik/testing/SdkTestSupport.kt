package com.velvovik.testing

import android.app.Application
import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.velvovik.sdk.base.CASHandler
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Helpers for tests that run the SDK's two threads under Robolectric. */
object SdkTestSupport {
    val app: Application
        get() = RuntimeEnvironment.getApplication()

    /** Lets the worker and the main thread run all they have, back and forth. */
    fun idle(rounds: Int = 6) {
        // Each round waits until the worker reaches a posted marker, then runs the main looper;
        // several rounds cover work handed back and forth.
        repeat(rounds) {
            val done = CountDownLatch(1)
            CASHandler.post { done.countDown() }
            // await() gives false on a timeout and the round just goes on.
            done.await(10, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Sets the app's manifest meta-data (the SDK's settings). */
    fun setMetaData(vararg values: Pair<String, String>) {
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Keeps meta-data already set; metaData is null while none has been set.
        val data = info.applicationInfo!!.metaData ?: Bundle()
        values.forEach { data.putString(it.first, it.second) }
        info.applicationInfo!!.metaData = data
    }
}
