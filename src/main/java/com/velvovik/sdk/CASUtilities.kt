/*
 * Tells whether the current process is the app's main process by comparing its name with the
 * package name.
 */
package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object CASUtilities {
    /** True in the app's main process (the one named as the package). */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        // From API 28 the name comes from Application; before that, it is looked up among the
        // running processes by this process's id.
        val name = if (Build.VERSION.SDK_INT >= 28) {
            Application.getProcessName()
        } else {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            manager?.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        // An unknown name counts as main.
        return name == null || name == context.packageName
    }
}
