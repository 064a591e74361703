package com.velvovik.sdk.base

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The SDK's two threads: a worker thread where mediation runs ([post], [runOnWorker]) and the main
 * thread for views and app callbacks ([main], [awaitMain]).
 */
object CASHandler {
    @Volatile
    private var workerHandler: Handler? = null

    /** The worker thread, started again if it has ended. */
    private val worker: Handler
        get() {
            // Checked once without the lock and again under it, so only one thread starts a new
            // worker.
            workerHandler?.takeIf { it.looper.thread.isAlive }?.let { return it }
            synchronized(this) {
                workerHandler?.takeIf { it.looper.thread.isAlive }?.let { return it }
                // Replaces a worker thread that has ended, so tasks posted later still run.
                val thread = HandlerThread("CAS.AI")
                thread.start()
                return Handler(thread.looper).also { workerHandler = it }
            }
        }
    /**
     * Created on first use; the main looper always exists.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private class Job(private val task: Runnable) : CASJob {
        @Volatile
        private var handler: Handler? = null

        override fun getThread() = handler

        override fun setThread(handler: Handler?) {
            this.handler = handler
        }

        override fun isActive() = handler != null

        override fun cancel() {
            handler?.removeCallbacks(this)
            handler = null
        }

        override fun run() {
            // A null handler means the job was cancelled or has already run. It is cleared before
            // the task runs, so the job is inactive while the task runs.
            if (handler == null) return
            handler = null
            task.run()
        }
    }

    /** Runs a job of the caller's every [period] ms for as long as it stays active. */
    private class Repeat(
        private val job: CASJob,
        private val handler: Handler,
        private val period: Long
    ) : Runnable {
        override fun run() {
            // Checked before and after each run, so cancelling inside the job ends the repeat.
            if (!job.isActive()) return
            job.run()
            if (job.isActive()) handler.postDelayed(this, period)
        }
    }

    /**
     * A plain task runs once; a [CASJob] of the caller's given with a delay repeats with that
     * period until it is cancelled.
     */
    private fun schedule(handler: Handler, delayMillis: Long, task: Runnable): CASJob {
        // A caller's CASJob is returned as it is, so the caller can cancel it.
        val job = task as? CASJob ?: Job(task)
        job.setThread(handler)
        // A CASJob given with a zero delay runs only once.
        val runner = if (task is CASJob && delayMillis > 0) Repeat(job, handler, delayMillis) else job
        if (delayMillis > 0) handler.postDelayed(runner, delayMillis) else handler.post(runner)
        return job
    }

    /** Runs the task on the worker thread. */
    fun post(task: Runnable): CASJob = schedule(worker, 0, task)

    fun post(delayMillis: Int, task: Runnable): CASJob = schedule(worker, delayMillis.toLong(), task)

    /** Runs the task at once when called on the worker thread, else posts it there. */
    fun runOnWorker(task: Runnable) {
        // Reading worker here may start the worker thread.
        if (Looper.myLooper() == worker.looper) task.run() else worker.post(task)
    }

    fun <T> runOnWorker(action: () -> T) = runOnWorker(Runnable { action() })

    /** The device has a connection. */
    fun isNetworkConnected() = com.velvovik.internal.services.Services.networkState.isConnected()

    /** Runs the task on the main thread. */
    fun main(task: Runnable): CASJob = schedule(mainHandler, 0, task)

    fun main(delayMillis: Int, task: Runnable): CASJob = schedule(mainHandler, delayMillis.toLong(), task)

    fun main(delayMillis: Long, task: Runnable): CASJob = schedule(mainHandler, delayMillis, task)

    /**
     * Calls the task on the main thread: at once on the main thread, else posted there and waited
     * for up to [timeoutMillis] (0: not waited for). Gives its result, or null when not waited.
     */
    fun <T> awaitMain(timeoutMillis: Long, task: Callable<T>): T? {
        // On the main thread the task runs at once, because posting and then waiting would block
        // the thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) return task.call()
        var result: T? = null
        val done = CountDownLatch(1)
        mainHandler.post {
            try {
                result = task.call()
            } finally {
                done.countDown()
            }
        }
        // With a timeout of 0 the caller does not wait, and the result is null.
        if (timeoutMillis > 0) done.await(timeoutMillis, TimeUnit.MILLISECONDS)
        return result
    }
}
